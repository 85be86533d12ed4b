import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas class extending BaseCanvas.
 */
public final class PuzzleCanvas extends BaseCanvas
  implements Runnable
{
  /**
   * Board arrays are indexed [column][row]. 127 in cellFlags and cellOwners marks an empty cell.
   */
  private static byte[][] tiles;
  private static byte[][] cellFlags;
  private static byte[][] cellOwners;
  private static byte[][] cellFlags2;
  private static boolean[] slotFlags;
  private static byte mapRows;
  private static byte mapCols;
  private static byte currentPhase;
  private static byte stage = 1;
  private static byte aiLevel = 1;
  private static byte cursorCol;
  private static byte cursorRow;
  private static byte cursorMode;
  private byte selectedIndex;
  private static boolean soundOn;
  private static boolean hintsOn;
  private static boolean animating;
  private static byte soundVolume;
  public static int offsetX;
  public static int offsetY;
  private static byte direction;
  private static byte pendingState;
  private static byte panCol;
  private static byte panRow;
  private static int pixelX;
  private static int pixelY;
  private static int boardBottom;
  private static byte leftCell;
  private static byte rightCell;
  private static String message;
  /**
   * Index into the path's coordinate pairs during a move, stepped by 2.
   */
  private static int bannerTimer;
  /**
   * Index of the unit being moved, passed to getUnit.
   */
  private static byte  hintCount;
  private static byte  lastMove;
  private static byte  lastY;
  private static byte  menuState;
  private static short lastSlide;
  private static byte  backgroundId;
  private static short[] bonusWeights;
  /**
   * Frame index into bonusWeights for the blow strip.
   */
  private static byte   aiTimer;
  private static boolean animDone;
  private static boolean redraw;
  private Image dustImage;
  private Image blowImage;
  private Image backgroundImage;
  public static Board currentLevel;

    private void paintMap(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        for (int x = 0; x < 176; x += 32) {
            for (int y = 0; y < 208; y += 32) {
                // The clip confines each background draw to one 32x32 cell.
                g.setClip(x, y, 32, 32);
                g.drawImage(backgroundImage, x - getRowOffset(0), y - tileToPixel(0), Graphics.LEFT|Graphics.TOP);
            }
        }

        this.drawBorderFrame(g, true, 0);

        // Cells are 162 / mapRows pixels wide, using integer division, and the grid is centred in
        // the 176-pixel width. mapRows = 10 gives 16-pixel cells, a 160-pixel grid and x = 8.
        // mapRows and mapCols must be nonzero.
        int x = (176 - 162/this.mapRows * this.mapRows) / 2;
        int y = 7;

        g.setClip(0, 0, 176, 208);

        for (int tx = 0; tx < this.mapRows; ++tx) {
            for (int ty = 0; ty < this.mapCols; ++ty) {
                // A highlighted cell is occupied and either has flag 17 or, while menuState is 1,
                // belongs to a targeted unit. A cell with cellFlags2 set never gets the highlight.
                if ((this.cellOwners[tx][ty] != 127 && this.cellFlags[tx][ty] == 17 || this.cellOwners[tx][ty] != 127 && this.isTargeted(this.cellOwners[tx][ty]) && this.menuState == 1)
                        && this.cellFlags2[tx][ty] == 0) {
                    g.setColor(433305);
                    g.fillRect(x, y, 162/this.mapRows - 1, (208 - 3 * lineHeight) / this.mapCols - 1);

                    applyThemeColor(g);
                    // The two nested outlines form a 2-pixel border inside the fill.
                    g.drawRect(x, y, 162/this.mapRows - 2, (208 - 3 * lineHeight) / this.mapCols - 2);
                    g.drawRect(x + 1, y + 1, 162/this.mapRows - 4, (208 - 3 * lineHeight) / this.mapCols - 4);
             }
                else if (this.cellOwners[tx][ty] != 127 && !this.getUnit(this.cellOwners[tx][ty]).visible) {
                    g.setColor(6078729);
                    g.fillRect(x, y, 162 / this.mapRows, (208 - 3 * lineHeight) / this.mapCols);
                    g.setColor(0);
                    g.drawRect(x - 1, y - 1, 162 / this.mapRows, (208 - 3 * lineHeight) / this.mapCols);
                }
                else if (this.cellOwners[tx][ty] != 127 && this.getUnit(this.cellOwners[tx][ty]).visible && this.cellFlags2[tx][ty] == 0) {
                    g.setColor(16646657);
                    g.fillRect(x, y, 162 / this.mapRows, (208 - 3 * lineHeight) / this.mapCols);
                    g.setColor(0);
                    g.drawRect(x - 1, y - 1, 162 / this.mapRows, (208 - 3 * lineHeight) / this.mapCols);
                }
                else {
                    // cellFlags2 == 1 paints black. A backgroundId outside 0..2 keeps whatever
                    // colour was set last.
                    if (this.cellFlags2[tx][ty] == 1) {
                        g.setColor(0);
                    }
                    else {
                        switch (this.backgroundId) {
                            case 0: {
                                g.setColor(16034898);
                                break;
                            }
                            case 1: {
                                g.setColor(7760182);
                                break;
                            }
                            case 2: {
                                g.setColor(14408666);
                                break;
                            }
                         }
                    }
                    g.fillRect(x, y, 162/this.mapRows, (208 - 3 * lineHeight) / this.mapCols);
                }
                // Row height leaves three text lines below the grid for the separator and legend.
                y += (208 - 3 * lineHeight) / this.mapCols;
            }
            // y restarts at the top for each column; the outer loop walks columns left to right.
            y = 7;
            x += 162/this.mapRows;
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.drawLine(12, 208 - 2 * lineHeight - 2, 164, 208 - 2 * lineHeight - 2);

        this.drawPanel(super.panel, false);
        g.setColor(16646657);
        ((BaseCanvas)this).drawText(((BaseCanvas)this).labels[83], 12, 208 - 2 * lineHeight, 176, 208, 0, true, 20);
        g.setColor(6078729);
        ((BaseCanvas)this).drawText(((BaseCanvas)this).labels[84], 164, 208 - 2 * lineHeight, 176, 208, 0, true, 24);
        g.setColor(433305);
        ((BaseCanvas)this).drawText(((BaseCanvas)this).labels[16], 88, 198, 176, 208, 0, true, 33);
        // Drawn last so the overlay stays on top.
        this.paintTimerOverlay(g);
   }

    private void drawIngameMenu(Graphics g) {
        // Draw background
        this.drawWorld(g);
        this.paintStatusBar(g);

        // Draw border frame
        this.drawBorderFrame(g, false, 150);

        g.setClip(0, 0, 176, 208);
        this.drawPanel(super.panel, false);

        g.setColor(9770509);
        this.drawText(super.labels[49], ((176/2)|0), 36, 176, 208, 0, true, 17);

        g.setColor(16777215);
        if (!soundOn) {
            this.drawText(super.labels[118], ((176/2)|0), 29 + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.labels[55], ((176/2)|0), 29 + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (!hintsOn) {
            this.drawText(super.labels[119], ((176/2)|0), 29 + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.labels[56], ((176/2)|0), 29 + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (!animating) {
             this.drawText(super.labels[120], ((176/2)|0), 29 + 4 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.labels[57], ((176/2)|0), 29 + 4 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        this.drawText(super.labels[40], 4 + 3, 179, 176, 208, 0, true, 36);
        this.drawText(super.labels[58], 172 - 3, 179, 176, 208, 0, true, 40);

        // stateTable[nextState] picks the highlighted row, and the box width comes from the label
        // drawn for the current setting. Each branch must use the same label as the text above.
        // Values other than 0..2 draw no highlight.
        switch (BaseCanvas.stateTable[super.nextState]) {
            case 0: {
                if (!soundOn) {
                    this.drawBorderedBox(g, 29 + 2 * BaseCanvas.lineHeight, super.labels[118].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                    break;
                }
                this.drawBorderedBox(g, 29 + 2 * BaseCanvas.lineHeight, super.labels[55].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
            case 1: {
                if (!hintsOn) {
                    this.drawBorderedBox(g, 29 + 3 * BaseCanvas.lineHeight, super.labels[119].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                    break;
                }
                this.drawBorderedBox(g, 29 + 3 * BaseCanvas.lineHeight, super.labels[56].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
            case 2: {
                if (!animating) {
                    this.drawBorderedBox(g, 29 + 4 * BaseCanvas.lineHeight, super.labels[120].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                    break;
                }
                this.drawBorderedBox(g, 29 + 4 * BaseCanvas.lineHeight, super.labels[57].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
        }

        this.paintTimerOverlay(g);
    }

    private void drawOptionsMenu(Graphics g) {
        g.setClip(0, 0, 176, 208);
        this.drawBackdrop(g);
        this.drawPanel(super.panel, false);

        g.setColor(16777215);
        super.cellRow = 0;
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);

        if (soundOn) {
            this.drawText(super.labels[55], ((176/2)|0), BaseCanvas.baseY, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.labels[118], ((176/2)|0), BaseCanvas.baseY, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (hintsOn) {
             this.drawText(super.labels[56], ((176/2)|0), BaseCanvas.baseY + BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.labels[119], ((176/2)|0), BaseCanvas.baseY + BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        g.setColor(16777215);
        if (animating) {
             this.drawText(super.labels[57], ((176/2)|0), BaseCanvas.baseY + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        } else {
             this.drawText(super.labels[120], ((176/2)|0), BaseCanvas.baseY + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        }

        // The fourth entry is greyed when Tile.units has one element or fewer. Only its colour
        // changes; case 3 still highlights it.
        if (Tile.units.length > 1) {
            g.setColor(16777215);
        } else {
            g.setColor(9608092);
        }

        this.drawText(super.labels[117], ((176/2)|0), BaseCanvas.baseY + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        g.setColor(16777215);
        this.drawSoftKeyLabels(super.labels[40], super.labels[58]);

        super.cellRow = 0;
        // Rows here start at baseY, and the box's last argument is 0 rather than 7 as in the
        // in-game menu.
        switch (BaseCanvas.stateTable[super.nextState]) {
            case 0: {
                if (!soundOn) {
                    this.drawBorderedBox(g, BaseCanvas.baseY, super.labels[118].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                    break;
                }
                this.drawBorderedBox(g, BaseCanvas.baseY, super.labels[55].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                break;
            }
            case 1: {
                if (!hintsOn) {
                    this.drawBorderedBox(g, BaseCanvas.baseY + BaseCanvas.lineHeight, super.labels[119].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                    break;
                }
                this.drawBorderedBox(g, BaseCanvas.baseY + BaseCanvas.lineHeight, super.labels[56].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                break;
            }
            case 2: {
                if (!animating) {
                    this.drawBorderedBox(g, BaseCanvas.baseY + 2 * BaseCanvas.lineHeight, super.labels[120].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                    break;
                }
                this.drawBorderedBox(g, BaseCanvas.baseY + 2 * BaseCanvas.lineHeight, super.labels[57].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                break;
            }
            case 3: {
                this.drawBorderedBox(g, BaseCanvas.baseY + 3 * BaseCanvas.lineHeight, super.labels[117].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 0);
                break;
            }
        }
   }

    private void drawPauseMenu(Graphics g) {
        this.drawWorld(g);
        this.paintStatusBar(g);

        this.drawBorderFrame(g, false, 110);
        g.setClip(0, 0, 176, 208);
        this.drawPanel(super.panel, false);

        // anchorX shifts both the text rows and the highlight box, so they move together.
        int startY = 49 + BaseCanvas.anchorX;

        g.setColor(16777215);
        this.drawText(super.labels[90], 88, startY, 176, 208, 0, true, 17);
        this.drawText(super.labels[49], 88, startY + 1 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        this.drawText(super.labels[24], 88, startY + 2 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        this.drawText(super.labels[58], 169, 159, 176, 208, 0, true, 40);

        int hoverY = 0;
        switch (BaseCanvas.stateTable[super.nextState]) {
            case 0: {
                hoverY = startY;
                this.drawBorderedBox(g, hoverY, super.labels[90].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
            case 1: {
                hoverY = startY + 1 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.labels[49].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
            case 2: {
                hoverY = startY + 2 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.labels[24].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
        }
        this.paintTimerOverlay(g);
    }

    private void drawAboutScreen(Graphics g) {
        this.drawWorld(g);
        this.paintStatusBar(g);
        this.drawBorderFrame(g, false, 110);

        g.setClip(0, 0, 176, 208);
        this.drawPanel(super.panel, false);

        int startY = 54;

        g.setColor(9770509);
        this.drawText(super.labels[92], 88, startY, 176, 208, 0, true, 17);
        this.drawText(super.labels[93], 88, startY + BaseCanvas.lineHeight, 176, 208, 0, true, 17);

        g.setColor(16777215);
        this.drawText(super.labels[53], 88, startY + 3 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);
        this.drawText(super.labels[54], 88, startY + 4 * BaseCanvas.lineHeight, 176, 208, 0, true, 17);

        int hoverY = 0;
        // The selectable lines sit at rows 3 and 4, leaving row 2 blank below the heading. These
        // cases must use the same offsets as the text.
        switch (BaseCanvas.stateTable[super.nextState]) {
            case 0: {
                hoverY = startY + 3 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.labels[53].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
            case 1: {
                hoverY = startY + 4 * BaseCanvas.lineHeight;
                this.drawBorderedBox(g, hoverY, super.labels[54].length() * BaseCanvas.charWidth, BaseCanvas.anchorX, 7);
                break;
            }
        }
        this.paintTimerOverlay(g);
    }

    /**
     * Moves the unit hintCount one frame along currentLevel's path and draws dust behind it. When
     * the move ends, it writes the unit into its final cell and returns to state 2.
     */
    private void moveMover(Graphics g) {
        boolean reached = true;
        this.redraw = false;

        this.drawWorld(g);
        this.paintStatusBar(g);
        this.paintOverlay(g);

        // bannerTimer indexes the path as column,row pairs. Keeping it at most pathLength - 2
        // keeps getCoord(bannerTimer + 1) inside the path. Only a unit with state 1 or more is
        // moved.
        if (this.getUnit(this.hintCount) != null && this.bannerTimer <= this.currentLevel.pathLength - 2 && this.getUnit(this.hintCount).state >= 1) {
            reached = false;
            byte prevCol = this.getUnit(this.hintCount).tileCol;
            byte prevRow = this.getUnit(this.hintCount).tileRow;

            // Determine direction by comparing old position with target tile position
            if (this.currentLevel.getCoord(this.bannerTimer) * 32 != this.getUnit(this.hintCount).px) {
                this.getUnit(this.hintCount).tileCol = this.currentLevel.getCoord(this.bannerTimer);
            }
            if (this.currentLevel.getCoord(this.bannerTimer + 1) * 32 != this.getUnit(this.hintCount).py) {
                this.getUnit(this.hintCount).tileRow = this.currentLevel.getCoord(this.bannerTimer + 1);
            }

            // Diagonal steps resolve to the vertical direction: down-right and down-left give 2,
            // up-right and up-left give 0.
            if (prevCol == this.getUnit(this.hintCount).tileCol && prevRow < this.getUnit(this.hintCount).tileRow
                || prevCol < this.getUnit(this.hintCount).tileCol && prevRow < this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 2; // came from above
            } else if (prevCol < this.getUnit(this.hintCount).tileCol && prevRow == this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 1; // came from left
            } else if (prevCol < this.getUnit(this.hintCount).tileCol && prevRow > this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 0; // came from below
            } else if (prevCol == this.getUnit(this.hintCount).tileCol && prevRow > this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 0; // came from below
            } else if (prevCol > this.getUnit(this.hintCount).tileCol && prevRow > this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 0; // came from below
            } else if (prevCol > this.getUnit(this.hintCount).tileCol && prevRow == this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 3; // came from right
            } else if (prevCol > this.getUnit(this.hintCount).tileCol && prevRow < this.getUnit(this.hintCount).tileRow) {
                this.getUnit(this.hintCount).dir = 2; // came from above
            }

            // Stop the mover on tiles 24..39 unless its kind is 30 or 31
            if (this.inRange(this.tiles[prevCol][prevRow], 24, 39)
                && this.getUnit(this.hintCount).kind != 31
                && this.getUnit(this.hintCount).kind != 30) {
                this.getUnit(this.hintCount).state = 0;
            }

            // Advance tile if at target position
            if (this.currentLevel.getCoord(this.bannerTimer) * 32 == this.getUnit(this.hintCount).px
                && this.currentLevel.getCoord(this.bannerTimer + 1) * 32 == this.getUnit(this.hintCount).py) {

                // Step to the next coordinate pair.
                this.bannerTimer += 2;
                this.getUnit(this.hintCount).resetPath();

                // Update direction based on new tile
                prevCol = this.getUnit(this.hintCount).tileCol;
                prevRow = this.getUnit(this.hintCount).tileRow;
                this.getUnit(this.hintCount).tileCol = this.currentLevel.getCoord(this.bannerTimer);
                this.getUnit(this.hintCount).tileRow = this.currentLevel.getCoord(this.bannerTimer + 1);

                // Each cell passed through is emptied (127). Only the final cell is written when
                // the move ends.
                this.cellFlags[prevCol][prevRow] = 127;
                this.cellOwners[prevCol][prevRow] = 127;

                if (prevCol == this.getUnit(this.hintCount).tileCol && prevRow < this.getUnit(this.hintCount).tileRow
                    || prevCol < this.getUnit(this.hintCount).tileCol && prevRow < this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 2;
                } else if (prevCol < this.getUnit(this.hintCount).tileCol && prevRow == this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 1;
                } else if (prevCol < this.getUnit(this.hintCount).tileCol && prevRow > this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 0;
                } else if (prevCol == this.getUnit(this.hintCount).tileCol && prevRow > this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 0;
                } else if (prevCol > this.getUnit(this.hintCount).tileCol && prevRow > this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 0;
                } else if (prevCol > this.getUnit(this.hintCount).tileCol && prevRow == this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 3;
                } else if (prevCol > this.getUnit(this.hintCount).tileCol && prevRow < this.getUnit(this.hintCount).tileRow) {
                    this.getUnit(this.hintCount).dir = 2;
                }
            }

            // Render movement particle effect
            byte moveDir = this.getUnit(this.hintCount).dir;
            int particleX = 0;
            int particleY = 0;

            // The dust goes one tile behind the unit, opposite its direction: below for 0, left
            // for 1, above for 2, right for 3. Any other dir leaves it at map origin.
            switch (moveDir) {
            case 0: {
                particleX = this.getUnit(this.hintCount).px;
                particleY = this.getUnit(this.hintCount).py + 32;
                break;
            }
            case 1: {
                particleX = this.getUnit(this.hintCount).px - 32;
                particleY = this.getUnit(this.hintCount).py;
                break;
            }
            case 2: {
                particleX = this.getUnit(this.hintCount).px;
                particleY = this.getUnit(this.hintCount).py - 32;
                break;
            }
            case 3: {
                particleX = this.getUnit(this.hintCount).px + 32;
                particleY = this.getUnit(this.hintCount).py;
                break;
            }
            }

            g.setClip(particleX - this.offsetX, particleY - this.offsetY, 32, 32);
            // The dust strip has three 32-pixel frames, each held for 4 ticks. frameCounter 9
            // gives 9 % 12 / 4 = 2, an image offset of 64.
            g.drawImage(this.dustImage, particleX - this.offsetX - 0 - super.frameCounter % 12 / 4 * 32, particleY - this.offsetY, Graphics.LEFT|Graphics.TOP);

            // panScreen uses these to follow the unit's current tile.
            this.panCol = this.getUnit(this.hintCount).tileCol;
            this.panRow = this.getUnit(this.hintCount).tileRow;
        }

        // The move ends when no unit was moving, when the stop rule set state to 0, or when the
        // path index reaches its last coordinate pair.
        if (reached || this.getUnit(this.hintCount).state <= 0 || this.bannerTimer >= this.currentLevel.pathLength - 2) {
            // Movement complete - update board state
            this.cellFlags[this.lastMove][this.lastY] = 127;
            this.cellOwners[this.lastMove][this.lastY] = 127;

            this.cellFlags[this.getUnit(this.hintCount).tileCol][this.getUnit(this.hintCount).tileRow] = this.getUnit(this.hintCount).kind;
            this.cellOwners[this.getUnit(this.hintCount).tileCol][this.getUnit(this.hintCount).tileRow] = this.getUnit(this.hintCount).owner;

            // The path index and unit index are reset so the next move starts from the first pair.
            this.getUnit(this.hintCount).moved = true;
            this.bannerTimer = 0;
            this.hintCount = 0;
            super.nextState = 2;
            this.redraw = true;
       }
   }

    private void panScreen(Graphics g) {
        this.redraw = false;

        this.drawWorld(g);
        this.paintStatusBar(g);
        this.paintOverlay(g);

        // This only compares and changes no position. It finishes once the pan tile's screen
        // position (tile * 32 minus offset) equals pixelX and pixelY.
        if (this.panCol * 32 - this.offsetX == this.pixelX && this.panRow * 32 - this.offsetY == this.pixelY) {
            super.nextState = 2;
            this.redraw = true;
        }
   }

    /**
     * Removes the unit in rightCell once its health is 0 or less. With animation on, the blow
     * strip plays first: each frame draws one offset from bonusWeights and returns. The unit is
     * removed only after aiTimer passes the last entry.
     */
    private void animateAttack(Graphics g) {
        if (this.animating) {
            this.drawWorld(g);
            this.paintStatusBar(g);
            this.paintOverlay(g);
            // The strip plays only while animDone is set; otherwise a defeated unit is removed at
            // once.
            if (this.animDone && this.aiTimer < this.bonusWeights.length && this.hasPiece(this.rightCell) && this.getUnit(this.rightCell).health <= 0) {
                g.setClip(this.getUnit(this.rightCell).px - this.offsetX, this.getUnit(this.rightCell).py - this.offsetY, 32, 32);
                g.drawImage(this.blowImage, this.getUnit(this.rightCell).px - this.offsetX - this.bonusWeights[this.aiTimer++], this.getUnit(this.rightCell).py - this.offsetY, Graphics.LEFT|Graphics.TOP);
                return;
            }
            if (this.hasPiece(this.rightCell) && this.getUnit(this.rightCell).health <= 0) {
                // A hidden target clears message, so no floating text is shown for it.
                if (!this.getUnit(this.rightCell).visible) {
                    message = null;
                }
                this.removePiece((byte)this.rightCell);
                this.resetCounters();
                this.animDone = false;
                // This resets the y from which drawAnimatedText draws message.
                boardBottom = 104;
                super.nextState = 40;
                this.redraw = true;
                return;
            }
            // No defeated unit: message is cleared and play returns to state 2.
            this.resetCounters();
        } else {
            if (this.hasPiece(this.rightCell) && this.getUnit(this.rightCell).health <= 0) {
                if (!this.getUnit(this.rightCell).visible) {
                    message = null;
                }
                this.removePiece((byte)this.rightCell);
                this.resetCounters();
                this.animDone = false;
                boardBottom = 104;
                super.nextState = 2;
                this.redraw = true;
                return;
            }
            this.resetCounters();
        }
        message = null;
        this.animDone = false;
        super.nextState = 2;
        this.redraw = true;
   }

    private void drawAnimatedText(Graphics g) {
        if (this.animating) {
            this.drawWorld(g);
            this.paintStatusBar(g);
            this.paintOverlay(g);
            // A null message, or boardBottom reaching 0, ends the text.
            if (message != null && boardBottom > 0) {
                g.setClip(0, 0, 176, 208);
                g.setFont(super.font);
                applyThemeColor(g);
                // The post-decrement lifts the text one pixel per frame. From 104 it is drawn at
                // 104 down to 1, which is 104 frames.
                this.drawText(message, ((176/2)|0), boardBottom--, 176, 208, 0, true, 17);
                return;
            }
            this.redraw = true;
            message = null;
            this.resetCounters();
        } else {
            this.redraw = true;
            this.resetCounters();
            message = null;
        }
        super.nextState = 2;
   }

}
