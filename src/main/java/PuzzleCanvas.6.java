import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseCanvas implements Runnable {
   private static byte[][] tiles = (byte[][])null;
   private static byte[][] moveMap = (byte[][])null;
   private static byte[][] moveCost = (byte[][])null;
   private static boolean[] selected = null;
   private static int gameFrame = 0;
   private static byte effectType = 0;
   private static byte currentLevel = 1;
   private static byte turn = 1;
   private static int numUnits;
   private static int lastTurnUnits;
   private static boolean timerEnabled;
   private static byte activeSide;
   private static byte cellType;
   private Board boardState;
   private static byte attackerIndex;
   private byte selectedIndex;
   private static int turnTimer;
   private static boolean moving;
   private static byte attackerSide;
   public static int cameraX;
   public static int cameraY;
   private static byte boardColor;
   private static byte defenderIndex;
   private static int mapX;
   private static int mapY;
   private static byte displayMode;
   private static byte cellMode;
   private static int pixelX;
   private static int pixelY;
   private static int boardRight;
   private static int boardBottom;
   private static int cellWidth;
   private static int attackerType;
   private static int cellCount;
   private static byte leftCell;
   private static byte rightCell;
   private static String message;
   private static int bannerTimer;
   private static byte hintCount;
   private static byte menuState;
   private static boolean animFlag;
   private static byte difficultyIndex;
   private static int bonusTime;
   private static boolean revealDone;
   private static int cursorIndex;
   private static boolean timerShown;
   private static int savedCount;
   private Image[] pieceImages;
   private Image crosshairImage;
   private Image arrowImage;
   private Image buttonImage;
   private Image arrowImage2;
   private Image stripeImage;
   private static int countA;
   private static int countB;
   private static int countC;

   /**
    * Health bar, 32 by 2 px, colored by side.
    */
   private void drawProgressBar(Graphics var1, int var2, int var3, byte var4) {
      var1.setClip(var2, var3, 32, 2);
      if (this.getUnit(var4).isPlayer) {
         var1.setColor(16646657);
      } else {
         var1.setColor(6078729);
      }

      int var5 = this.getUnit(var4).hp;
      if (this.getUnit(var4).type != 17 && this.getUnit(var4).actions <= 1) {
         // The bar width is hp as a share of the type's maximum, scaled to 32 px in whole percent.
         // Example: hp 7 of 10 gives 70 percent, then 32 * 70 / 100 = 22 px. Integer division
         // truncates at both steps.
         var5 = 32 * (var5 * 100 / Unit.sizeTable[this.getUnit(var4).type][3]) / 100;
      } else if (this.getUnit(var4).type == 13 && this.getUnit(var4).type == 29 && this.getUnit(var4).type == 20 || this.getUnit(var4).actions <= 1) {
         // Here the divisor comes from the tile under the unit instead of the size table. With a
         // divisor of 1 the width is hp * 32, which the 32 px clip set above cuts back to a full
         // bar.
         switch (tiles[this.getUnit(var4).row][this.getUnit(var4).col]) {
            case 40:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            case 41:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            case 48:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            case 49:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            case 54:
               var5 = 32 * (var5 * 100 / 25) / 100;
               break;
            case 55:
               var5 = 32 * (var5 * 100 / 35) / 100;
               break;
            case 56:
               var5 = 32 * (var5 * 100 / 30) / 100;
               break;
            case 57:
               var5 = 32 * (var5 * 100 / 30) / 100;
               break;
            case 58:
               var5 = 32 * (var5 * 100 / 30) / 100;
               break;
            case 59:
               var5 = 32 * (var5 * 100 / 30) / 100;
               break;
            case 60:
               var5 = 32 * (var5 * 100 / 45) / 100;
               break;
            case 61:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            case 62:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            case 63:
               var5 = 32 * (var5 * 100 / 1) / 100;
               break;
            default:
               var5 = 32 * (var5 * 100 / 1) / 100;
         }
      }

      // If neither branch ran, the raw hp is used as the width. The clip still limits it to 32 by
      // 2.
      var1.fillRect(var2, var3, var5, 2);
   }

   private void drawPairSelection(Graphics var1, byte var2, byte var3) {
      // Each box starts 2 px above and left of the unit's 32 px sprite, in screen coordinates.
      // Only the second unit gets the tick marks, centred on its sides at offset 18.
      int var4 = this.getUnit(var2).screenX - 2 - cameraX;
      int var5 = this.getUnit(var2).screenY - 2 - cameraY;
      var1.setClip(0, 0, 176, 208);
      this.applyThemeColor(var1);
      var1.drawRect(var4, var5, 34, 34);
      var1.drawRect(var4 - 1, var5 - 1, 36, 36);
      int var6 = this.getUnit(var3).screenX - 2 - cameraX;
      int var7 = this.getUnit(var3).screenY - 2 - cameraY;
      var1.setClip(0, 0, 176, 208);
      this.applyThemeColor(var1);
      var1.drawRect(var6, var7, 34, 34);
      var1.drawRect(var6 - 1, var7 - 1, 36, 36);
      var1.drawLine(var6 - 6, var7 + 18, var6 + 2, var7 + 18);
      var1.drawLine(var6 - 6, var7 + 18 + 1, var6 + 2, var7 + 18 + 1);
      var1.drawLine(var6 + 32 + 2 + 6, var7 + 18, var6 + 32, var7 + 18);
      var1.drawLine(var6 + 32 + 2 + 6, var7 + 18 + 1, var6 + 32, var7 + 18 + 1);
      var1.drawLine(var6 + 18, var7 - 6, var6 + 18, var7 + 2);
      var1.drawLine(var6 + 18 - 1, var7 - 6, var6 + 18 - 1, var7 + 2);
      var1.drawLine(var6 + 18, var7 + 32, var6 + 18, var7 + 36 + 6);
      var1.drawLine(var6 + 18 - 1, var7 + 32, var6 + 18 - 1, var7 + 36 + 6);
   }

   private void drawBorderedBox(Graphics var1, int var2, int var3, int var4, int var5) {
      this.applyThemeColor(var1);
      // The box is centred horizontally with width var3. Lines run from x var5 to its left side
      // and from its right side to 176 - var5, at its vertical middle.
      var1.drawLine(var5, var2 - 2 + var4 / 2, (176 - var3) / 2, var2 - 2 + var4 / 2);
      var1.drawRect((176 - var3) / 2, var2 - 2, var3, var4);
      var1.drawLine((176 - var3) / 2 + var3, var2 - 2 + var4 / 2, 176 - var5, var2 - 2 + var4 / 2);
   }

   private void applyThemeColor(Graphics var1) {
      int var2 = 0;
      // Pulsing gray: 2039583 is 0x1F1F1F, so each RGB channel gets 31 times k, where k = |(tick &
      // 15) - 8| runs from 8 down to 0 and back up to 7. At k = 8 each channel is 248, so no
      // channel carries into the next one.
      var1.setColor(Math.abs((super.tick & 15) - 8) * 2039583);
   }

   private static void initTimerForMode() {
      switch (difficultyIndex) {
         case 0:
            // bonusTime counts paints. The overlay divides it by 22 to get seconds, so 2640, 6600
            // and 10560 show as 2:00, 5:00 and 8:00. Any other difficultyIndex leaves bonusTime
            // unchanged.
            bonusTime = 2640;
            break;
         case 1:
            bonusTime = 6600;
            break;
         case 2:
            bonusTime = 10560;
      }
   }

   private void drawCornerMarker(Graphics var1, int var2, int var3, byte var4) {
      if (!this.getUnit(var4).isPlayer && (this.getUnit(var4).canCapture || this.getUnit(var4).canWait)) {
         // This is a 12 by 12 marker in the bottom-left corner of the 32 px cell, shown only for
         // non-player units that can capture or wait. The -99 offset picks its frame from
         // arrowImage.
         var1.setClip(var2, var3 + 32 - 12, 12, 12);
         var1.drawImage(this.arrowImage, var2 - 99, var3 + 32 - 12, 20);
      }
   }

   private void drawSideArrows(Graphics var1, int var2, int var3) {
      // The arrows appear only on the row that stateRows lists for the current state.
      if (stateRows[super.state] == var3) {
         this.applyThemeColor(var1);
         drawRoundedCorner(var1, BaseCanvas.borderInset, var2, BaseCanvas.borderWidth, BaseCanvas.borderWidth, 2);
         drawRoundedCorner(var1, 176 - BaseCanvas.borderInset - BaseCanvas.borderWidth, var2, BaseCanvas.borderWidth, BaseCanvas.borderWidth, 3);
      }
   }

   private static void drawRoundedCorner(Graphics var0, int var1, int var2, int var3, int var4, int var5) {
      // The caller's color is saved and restored. The clip is not.
      int var6 = var0.getColor();
      var0.setColor(0);
      var0.setClip(var1, var2, var3, var4);
      int var7 = var1;
      int var8 = var2;
      // This is the start angle for the quarter arc: kind 0 gives 225, 1 gives 45, 2 gives 315 and
      // 3 gives 135. Kinds 0 and 1 put the centre at the horizontal middle of the top or bottom
      // edge and double the height. Kinds 2 and 3 put it at the vertical middle of the left or
      // right edge and double the width.
      int var9 = 225 - (var5 & 1) * 180;
      if (var5 < 2) {
         var7 += var3 >> 1;
         if (var5 == 1) {
            var8 += var4 - 1;
         }

         var4 <<= 1;
      } else {
         var9 += 90;
         var8 += var4 >> 1;
         if (var5 == 3) {
            var7 += var3 - 1;
         }

         var3 <<= 1;
      }

      // The black pass comes first. The same arc is then drawn one pixel up and left in the
      // caller's color, leaving a one-pixel dark edge.
      var0.fillArc(var7 - var3, var8 - var4, var3 << 1, var4 << 1, var9, 90);
      var0.setColor(var6);
      // The current clip is shifted one pixel up and left, keeping its size, so the offset arc is
      // not cut off.
      var0.setClip(var1 - 1, var2 - 1, var0.getClipWidth(), var0.getClipHeight());
      var0.fillArc(var7 - var3 - 1, var8 - var4 - 1, var3 << 1, var4 << 1, var9, 90);
      // The clip is reset to the full 176 by 208 screen, not to the caller's clip, so callers must
      // set their own clip afterwards.
      var0.setClip(0, 0, 176, 208);
   }

   private void paintByState(Graphics var1) {
      if (this.graphics != var1) {
         this.graphics = var1;
      }

      switch (super.state) {
         case 0:
            this.paintSplash2(this.graphics);
            break;
         case 1:
            this.drawMenuScreen(this.graphics);
            break;
         case 2:
            // The script runs before any drawing in the play state, and the timer overlay is
            // painted last so it sits on top. States not listed paint nothing.
            this.runScript((byte)0);
            this.drawWorld(this.graphics);
            this.drawSelection(this.graphics);
            this.paintMap(this.graphics);
            this.paintStatusBar(this.graphics);
            this.paintTimerOverlay(this.graphics);
            break;
         case 3:
            this.drawStatusScreen(this.graphics);
            break;
         case 7:
            this.paintBoard(this.graphics);
            break;
         case 8:
            this.drawIntroScreen(this.graphics);
            break;
         case 9:
            this.renderOptions(this.graphics);
            break;
         case 10:
            this.paintCredits(this.graphics);
            break;
         case 11:
            this.paintOptionsA(this.graphics);
            break;
         case 12:
            this.paintInfo(this.graphics);
            break;
         case 14:
            this.paintAbout(this.graphics);
            break;
         case 21:
            this.paintOptionsB(this.graphics);
            break;
         case 22:
            this.paintDifficultyMenu(this.graphics);
            break;
         case 23:
            this.paintOptionsMenu(this.graphics);
            break;
         case 24:
            this.renderLevel(this.graphics);
            break;
         case 25:
            this.renderPauseMenu(this.graphics);
            break;
         case 26:
            this.renderAbout(this.graphics);
            break;
         case 27:
            this.paintTwoOptionMenu(this.graphics);
            break;
         case 28:
            this.paintScoreboard(this.graphics);
            break;
         case 31:
            this.animateMove(this.graphics);
            break;
         case 32:
            this.paintTitle(this.graphics);
            break;
         case 33:
            this.waitForTarget(this.graphics);
            break;
         case 39:
            this.renderMenu(this.graphics);
            break;
         case 40:
            this.showMessage(this.graphics);
            break;
         case 41:
            this.animatePush(this.graphics);
            break;
         case 42:
            this.paintRevealPanel(this.graphics);
            break;
         case 44:
            this.drawMessageScreen(this.graphics);
            break;
         case 48:
            this.paintDayReport(this.graphics);
            break;
         case 49:
            this.paintDayBriefing(this.graphics);
            break;
         case 52:
            this.paintStatus(this.graphics);
            break;
         case 57:
            this.paintUnitSelect(this.graphics);
            break;
         case 58:
            this.paintOptionsC(this.graphics);
            break;
         case 59:
            this.paintMessage(this.graphics);
            break;
         case 69:
            this.paintText(this.graphics);
            break;
         case 75:
            this.paintResult(this.graphics);
            break;
         case 76:
            this.paintSplash(this.graphics);
            break;
         case 77:
            this.paintHeader(this.graphics);
      }
   }

   private void paintTimerOverlay(Graphics var1) {
      String var2;
      if (menuState == 3) {
         if (animFlag) {
            super.useFont(super.font, false);
            // This is decremented once per paint, before drawing. The clock's speed therefore
            // follows the paint rate, and the first frame already shows one tick less.
            --bonusTime;
            var1.setClip(0, 0, 176, 208);
            var1.setColor(0);
            // In the last 20 seconds the pulsing theme color replaces black.
            if (bonusTime / 22 <= 20) {
               this.applyThemeColor(super.graphics);
            }

            super.textColor = 16777215;
            if (cellMode == 0 && super.state == 2) {
               // Seconds are formatted as m:ss by printing the tens and units of the seconds
               // separately. Example: bonusTime 2640 gives 120 s, printed as "2:00".
               this.drawText("" + bonusTime / 22 / 60 + ":" + bonusTime / 22 % 60 / 10 + bonusTime / 22 % 60 % 10, 173, 188, 176, 208, 0, true, 40);
               var2 = null;
               if (activeSide == 0) {
                  this.drawText(super.texts[147], 3, 188, 176, 208, 0, true, 36);
               } else {
                  this.drawText(super.texts[148], 3, 188, 176, 208, 0, true, 36);
               }
            } else {
               this.drawText("" + bonusTime / 22 / 60 + ":" + bonusTime / 22 % 60 / 10 + bonusTime / 22 % 60 % 10, 173, 0, 176, 208, 0, true, 24);
               var2 = null;
               if (activeSide == 0) {
                  this.drawText(super.texts[147], 3, 0, 176, 208, 0, true, 20);
               } else {
                  this.drawText(super.texts[148], 3, 0, 176, 208, 0, true, 20);
               }
            }

            // Integer division makes this true once fewer than 22 ticks remain, which is when the
            // clock reads 0:00. The timer is refilled before the turn passes, so the next side
            // starts with a full clock.
            if (bonusTime / 22 <= 0) {
               initTimerForMode();
               this.advanceTurn();
            }

            super.textColor = 0;
         } else {
            super.useFont(super.font, false);
            var1.setClip(0, 0, 176, 208);
            var1.setColor(0);
            super.textColor = 16777215;
            if (cellMode == 0 && super.state == 2) {
               this.drawText(super.texts[221], 173, 188, 176, 208, 0, true, 40);
               var2 = null;
               if (activeSide == 0) {
                  this.drawText(super.texts[147], 3, 188, 176, 208, 0, true, 36);
               } else {
                  this.drawText(super.texts[148], 3, 188, 176, 208, 0, true, 36);
               }
            } else {
               this.drawText(super.texts[221], 173, 0, 176, 208, 0, true, 24);
               var2 = null;
               if (menuState == 2) {
                  if (animFlag) {
                     var2 = super.texts[147];
                  } else {
                     var2 = super.texts[148];
                  }
               } else if (activeSide == 0) {
                  var2 = super.texts[147];
               } else {
                  var2 = super.texts[148];
               }

               this.drawText(var2, 3, 0, 176, 208, 0, true, 20);
            }

            super.textColor = 0;
         }
      } else if (menuState == 2) {
         super.useFont(super.font, false);
         --bonusTime;
         var1.setClip(0, 0, 176, 208);
         var1.setColor(0);
         if (bonusTime / 22 <= 20) {
            this.applyThemeColor(super.graphics);
         }

         super.textColor = 16777215;
         if (cellMode == 0 && super.state == 2) {
            this.drawText("" + bonusTime / 22 / 60 + ":" + bonusTime / 22 % 60 / 10 + bonusTime / 22 % 60 % 10, 173, 188, 176, 208, 0, true, 40);
            var2 = null;
            if (animFlag) {
               this.drawText(super.texts[147], 3, 188, 176, 208, 0, true, 36);
            } else {
               this.drawText(super.texts[148], 3, 188, 176, 208, 0, true, 36);
            }
         } else {
            this.drawText("" + bonusTime / 22 / 60 + ":" + bonusTime / 22 % 60 / 10 + bonusTime / 22 % 60 % 10, 173, 0, 176, 208, 0, true, 24);
            var2 = null;
            if (animFlag) {
               this.drawText(super.texts[147], 3, 0, 176, 208, 0, true, 20);
            } else {
               this.drawText(super.texts[148], 3, 0, 176, 208, 0, true, 20);
            }
         }

         if (bonusTime / 22 <= 0) {
            initTimerForMode();
            this.advanceTurn();
         }

         super.textColor = 0;
      } else if (menuState <= 1) {
         if (timerEnabled) {
            super.useFont(super.font, false);
            --bonusTime;
            var1.setClip(0, 0, 176, 208);
            var1.setColor(0);
            if (bonusTime / 22 <= 20) {
               this.applyThemeColor(super.graphics);
            }

            super.textColor = 16777215;
            if (cellMode == 0 && super.state == 2) {
               this.drawText("" + bonusTime / 22 / 60 + ":" + bonusTime / 22 % 60 / 10 + bonusTime / 22 % 60 % 10, 173, 188, 176, 208, 0, true, 40);
            } else {
               this.drawText("" + bonusTime / 22 / 60 + ":" + bonusTime / 22 % 60 / 10 + bonusTime / 22 % 60 % 10, 173, 0, 176, 208, 0, true, 24);
            }

            // In this mode bonusTime is not refilled here. timerShown is cleared before menu 36
            // opens.
            if (bonusTime / 22 <= 0) {
               timerShown = false;
               this.openMenu(36);
            }

            super.textColor = 0;
         }
      }
   }

   private void paintSplash2(Graphics var1) {
      if (super.phase == 0) {
         var1.setColor(16777215);
         var1.fillRect(0, 0, 176, 208);
         // The point 88, 104 is the centre of the 176 by 208 screen, and anchor 3 centres the
         // image on it.
         var1.drawImage(this.buttonImage, 88, 104, 3);
         // Each splash screen is drawn by one paint only, because the phase moves on right away.
         // Other phases draw nothing here.
         super.phase = 1;
      }

      if (super.phase == 3) {
         var1.setColor(0);
         var1.fillRect(0, 0, 176, 208);
         var1.drawImage(this.arrowImage2, 88, 104, 3);
         super.phase = 4;
      }
   }

   private void paintRevealPanel(Graphics var1) {
      if (moving) {
         revealDone = false;
         this.drawWorld(var1);
         this.paintStatusBar(var1);
         if (this.getUnit(rightCell).isPlayer) {
            this.drawPairSelection(var1, leftCell, rightCell);
            this.paintStatusBar(var1);
            // For a player's target, only the world and the pair highlight are shown for the first
            // 44 ticks after countB.
            if (countB + 44 > super.tick) {
               return;
            }
         }

         var1.setClip(0, 0, 176, 208);
         byte var3 = 72;

         for(int var4 = -25; var4 <= 252; var4 += 76) {
            // Four stripes are drawn at -25, 51, 127 and 203, shifted by 38 px on every other tick
            // to give a scrolling look.
            var1.drawImage(this.stripeImage, var4 - super.tick % 2 / 1 * 38, 72, 20);
         }

         // Only the listed types are mapped to a sprite index. An inactive unit or an unlisted
         // type keeps the index from the previous reveal, since attackerType and cellCount are
         // static.
         if (this.getUnit(leftCell).active) {
            switch (this.getUnit(leftCell).type) {
               case 9:
                  attackerType = 7;
                  break;
               case 12:
                  attackerType = 10;
                  break;
               case 13:
                  attackerType = 1;
                  break;
               case 14:
                  attackerType = 3;
                  break;
               case 15:
                  attackerType = 5;
                  break;
               case 20:
                  attackerType = 18;
                  break;
               case 23:
                  attackerType = 21;
                  break;
               case 26:
                  attackerType = 24;
                  break;
               case 29:
                  attackerType = 27;
                  break;
               case 32:
                  attackerType = 30;
            }
         }

         if (this.getUnit(rightCell).active) {
            switch (this.getUnit(rightCell).type) {
               case 9:
                  cellCount = 7;
                  break;
               case 12:
                  cellCount = 10;
                  break;
               case 13:
                  cellCount = 1;
                  break;
               case 14:
                  cellCount = 3;
                  break;
               case 15:
                  cellCount = 5;
                  break;
               case 20:
                  cellCount = 18;
                  break;
               case 23:
                  cellCount = 21;
                  break;
               case 26:
                  cellCount = 24;
                  break;
               case 29:
                  cellCount = 27;
                  break;
               case 32:
                  cellCount = 30;
            }
         }

         // Sprites 7, 8 and 9 sit three pixels lower, at y 91 rather than 88.
         if (attackerType != 9 && attackerType != 7 && attackerType != 8) {
            var3 += 16;
         } else {
            var3 += 19;
         }

         var1.setClip(53, var3, 32, 32);
         // The offset frame from spriteOffset appears only on ticks divisible by the type's frame
         // count. Other ticks use the default frame.
         if (super.tick % Unit.frameCounts[attackerType] == 0) {
            var1.drawImage(this.pieceImages[attackerType], 53 - Unit.spriteOffset((byte)attackerType, true), var3, 20);
         } else {
            var1.drawImage(this.pieceImages[attackerType], 53 - Unit.defaultSpriteOffset(true), var3, 20);
         }

         var1.setClip(91, 88, 32, 32);
         if (super.tick % Unit.frameCounts[cellCount] == 0) {
            var1.drawImage(this.pieceImages[cellCount], 91 - Unit.spriteOffset((byte)cellCount, false), 88, 20);
         } else {
            var1.drawImage(this.pieceImages[cellCount], 91 - Unit.defaultSpriteOffset(false), 88, 20);
         }

         var1.setClip(91, 88, 32, 32);
         int var5 = 131;
         if (attackerType == 7 || attackerType == 8 || attackerType == 9) {
            var5 = 99;
         }

         // The crosshair strip toggles between two frames 128 px apart every 10 ticks. Its base
         // offset is 99 for sprites 7, 8 and 9 and 131 otherwise.
         var1.drawImage(this.crosshairImage, 91 - var5 - super.tick % 20 / 10 * 128, 88, 20);
         cellWidth = 66;
         // With no message, the panel closes on its first paint.
         if (message != null && boardBottom > cellWidth) {
            var1.setClip(0, 0, 176, 208);
            var1.setFont(super.font);
            if (super.tick % 2 == 0) {
               var1.setColor(12357140);
            } else {
               var1.setColor(7932171);
            }

            // Post-decrement: the message is drawn at the current height, then moves up one pixel
            // per paint until boardBottom reaches 66.
            this.drawText(message, 129, boardBottom--, 176, 208, 0, true, 20);
         } else {
            revealDone = true;
            super.state = 2;
         }

         // Hard limit: the panel closes 88 ticks after countB even if the message is still
         // scrolling.
         if (countB + 88 < super.tick) {
            revealDone = true;
            super.state = 2;
         }
      } else {
         // Nothing is moving, so the reveal is skipped and play resumes at once.
         super.state = 2;
         revealDone = true;
      }

   }
}
