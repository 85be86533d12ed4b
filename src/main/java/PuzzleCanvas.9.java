import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen painters for a 176x208 display. Each method repaints the whole screen, draws its own
 * soft-key labels and sets textStyle back to 0 before returning.
 */
public final class PuzzleCanvas extends BaseCanvas
  implements Runnable
{
  private static byte[][] tiles = (byte[][])null;

  private static byte[][] cellFlags2 = (byte[][])null;
  private static int frameCount = 0;
  private static byte difficulty = 1;
  private static byte startDifficulty = 1;
  private static int lives;
  private static int score;
  private static short lightCount;
  private static short heavyCount;
  private static byte baseY;
  private static byte anchorX;
  private static byte charWidth;
  private static int animStep;
  private static byte boardSize;
  private static byte direction;
  private static byte nextState;
  private static int mapPixelWidth;
  private static int mapPixelHeight;
  private static byte cellRow;
  private static int pixelX;
  private static int pixelY;
  private static int boardRight;
  private static int boardBottom;
  private static int cellWidth;
  private static int attackerType;
  private static int cellCount;
  private static byte rightCell;
  private static int bannerTimer;
  private static byte hintCount;
  private static byte menuState;
  private static int detailOffset;
  private static String helpText;
  /**
   * Scroll offset passed to the scrolling drawText calls. Any value above zero shows the up
   * marker.
   */
  private static byte menuCursor;
  /**
   * Holds what the last scrolling drawText returned. A negative value shows the down marker.
   */
  private static int bonusTime;

  /**
   * Two-choice prompt painted over the live game view. The world, status bar and frame go first,
   * then the title lines and choices, and the timer overlay last so it stays on top.
   */
  private void paintTwoOptionMenu(Graphics paramGraphics)
  {
    drawWorld(paramGraphics);
    paintStatusBar(paramGraphics);
    drawBorderFrame(paramGraphics, false, 110);
    paramGraphics.setClip(0, 0, 176, 208);
    selectFont(this.menuFont, false);
    // 0x95160D dark red for the two title lines. Text is white from the next setColor onward.
    paramGraphics.setColor(9770509);
    // 88 is the horizontal centre of the 176-wide screen, and anchor 17 is Graphics.TOP |
    // Graphics.HCENTER.
    drawText(this.texts[94], 88, 54, 176, 208, 0, true, 17);

    drawText(this.texts[93], 88, 54 + lineHeight, 176, 208, 0, true, 17);
    paramGraphics.setColor(16777215);
    drawText(this.texts[53], 88, 54 + 3 * lineHeight, 176, 208, 0, true, 17);

    drawText(this.texts[54], 88, 54 + 4 * lineHeight, 176, 208, 0, true, 17);

    // The choices are on rows 3 and 4, leaving row 2 blank. The highlight here uses style 7, while
    // the full-screen menus use 0.
    switch (menuSelection[this.currentScreen]) {
    case 0:
      // The box width is character count times glyphWidth, which assumes fixed-width glyphs: a
      // 5-character label with glyphWidth 7 gives 35 px. It is drawn after the labels so it lies
      // over them. A selection other than 0 or 1 draws no highlight.
      drawBorderedBox(paramGraphics, 54 + 3 * lineHeight, this.texts[53].length() * glyphWidth, glyphHeight, 7);
      break;
    case 1:
      drawBorderedBox(paramGraphics, 54 + 4 * lineHeight, this.texts[54].length() * glyphWidth, glyphHeight, 7);
    }

    paintTimerOverlay(paramGraphics);
  }

  /**
   * paintOptionsA, paintOptionsB and paintOptionsC share one two-row layout and differ only in the
   * text indices they draw.
   */
  private void paintOptionsA(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[63], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[62], 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);
    this.textStyle = 0;

    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[63].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + 1 * lineHeight, this.texts[62].length() * glyphWidth, glyphHeight, 0);
    }
  }

  private void paintOptionsB(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[73], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[74], 88, topMargin + lineHeight, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);
    this.textStyle = 0;

    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[73].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + lineHeight, this.texts[74].length() * glyphWidth, glyphHeight, 0);
    }
  }

  private void paintStatus(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[47], 88, topMargin, 176, 208, 0, false, 17);
    // The short counts are concatenated straight into the label, so a negative value shows with a
    // minus sign.
    drawText(this.texts[168] + ": " + lightCount, 88, topMargin + 2 * lineHeight, 176, 208, 0, false, 17);

    drawText(this.texts[169] + ": " + heavyCount, 88, topMargin + 3 * lineHeight, 176, 208, 0, false, 17);

    paramGraphics.setClip(0, 0, 176, 208);
    // The soft-key labels swap sides when the previous screen is 13 or 19. In that case texts[157]
    // moves to the left key and texts[58] to the right.
    if ((previousScreen[this.currentScreen] != 13) && (previousScreen[this.currentScreen] != 19)) {
      // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, which put the labels in the two
      // bottom corners at y 208.
      drawText(this.texts[58], 0, 208, 176, 208, 0, false, 36);
      drawText(this.texts[157], 176, 208, 176, 208, 0, false, 40);
    } else {
      drawText(this.texts[157], 0, 208, 176, 208, 0, false, 36);
      drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    }
    this.textStyle = 0;
  }

  private void paintOptionsC(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[70], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[71], 88, topMargin + lineHeight, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);
    this.textStyle = 0;

    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[70].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + lineHeight, this.texts[71].length() * glyphWidth, glyphHeight, 0);
    }
  }

  private void paintMessage(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.messageFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[72], 88, 104, 176, 208, 0, false, 17);

    selectFont(this.menuFont, false);
    drawSoftKeyLabels(this.texts[53], this.texts[54]);
    this.textStyle = 0;
  }

  private void paintAbout(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;

    // getAppProperty returns null when the descriptor has no MIDlet-Version, and the concatenation
    // then shows the word "null". The box is 152 wide, leaving 12 px on each side of the centre at
    // 88. Its height stops one lineHeight short of the bottom so the markers and soft key get a
    // free row: topMargin 20 and lineHeight 16 give 172. The return value goes into bonusTime for
    // the marker checks below.
    bonusTime = drawText("Joint Task Force Strategy " + 
      ((MIDlet)JTF.midlet).getAppProperty("MIDlet-Version") + "\n" + "-" + "\n" + 
      this.texts[68], 88, topMargin, 152, 208 - topMargin - lineHeight, menuCursor, false, 17);

    drawScrollFrame(paramGraphics);
    // scroll indicators: more text below / text scrolled above
    if (bonusTime < 0) {
      // The down marker sits just left of centre at 88 - arrowSize and the up marker just right of
      // it, both on the bottom row.
      drawRoundedCorner(paramGraphics, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (menuCursor > 0) {
      drawRoundedCorner(paramGraphics, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    // The clip goes back to full screen before the soft-key label, which anchor 40 (BOTTOM |
    // RIGHT) pins to the bottom-right corner.
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.textStyle = 0;
  }

  private void paintResult(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    this.textStyle = 0;
    if (menuState == 1) {
      // 0xFE0201 red for the title at y 7, which sits above topMargin. The body starts one line
      // lower.
      paramGraphics.setColor(16646657);
      drawText(this.texts[192], 88, 7, 176, 208, 0, false, 17);
      paramGraphics.setColor(16777215);

      bonusTime = drawText(this.texts[206], 88, topMargin + lineHeight, 152, 208 - topMargin - lineHeight, 
        menuCursor, false, 17);
    }
    // When lightCount is zero or below, state -4 shows the same title and body as state 1. Only a
    // positive lightCount switches to texts[141] and texts[38].
    if (menuState == -4) {
      if (lightCount <= 0) {
        paramGraphics.setColor(16646657);
        drawText(this.texts[192], 88, 7, 176, 208, 0, false, 17);
        paramGraphics.setColor(16777215);

        bonusTime = drawText(this.texts[206], 88, topMargin + lineHeight, 152, 208 - topMargin - lineHeight, 
          menuCursor, false, 17);
      } else {
        paramGraphics.setColor(16646657);
        drawText(this.texts[141], 88, 7, 176, 208, 0, false, 17);
        paramGraphics.setColor(16777215);

        bonusTime = drawText(this.texts[38], 88, topMargin + lineHeight, 152, 208 - topMargin - lineHeight, 
          menuCursor, false, 17);
      }

    }

    drawScrollFrame(paramGraphics);
    if (bonusTime < 0) {
      drawRoundedCorner(paramGraphics, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (menuCursor > 0) {
      drawRoundedCorner(paramGraphics, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.textStyle = 0;
  }

  private void paintText(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;

    bonusTime = drawText(helpText, 88, topMargin, 152, 208 - topMargin - lineHeight, menuCursor, false, 17);

    drawScrollFrame(paramGraphics);
    if (bonusTime < 0) {
      drawRoundedCorner(paramGraphics, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (menuCursor > 0) {
      drawRoundedCorner(paramGraphics, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.textStyle = 0;
  }

  /**
   * Clears to black instead of using the backdrop the menu screens draw.
   */
  private void paintSplash(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 176, 208);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[222], 88, topMargin, 176, 208, 0, true, 17);
    drawSoftKeyLabels(this.texts[53], this.texts[54]);
  }

  private void paintHeader(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(0);
    paramGraphics.fillRect(0, 0, 176, 208);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;

    // Only the side label is shown, on row 1 with side arrows, and no highlight box is drawn.
    drawText(Tile.labels[sideIndex][0], 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 1 * lineHeight, 0);

    paramGraphics.setColor(16777215);
    drawSoftKeyLabels(this.texts[0].toUpperCase(), null);
    this.textStyle = 0;
  }

  private void paintUnitSelect(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[117], 88, topMargin, 176, 208, 0, true, 17);

    drawText(Tile.labels[sideIndex][0], 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 1 * lineHeight, 0);
    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    drawSoftKeyLabels(this.texts[40], this.texts[58]);

    this.textStyle = 0;
    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[161].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Same body as paintOptionsMenu line for line, so a layout change made to one has to be made to
   * the other to keep the screens alike.
   */
  private void paintDifficultyMenu(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[79], 88, topMargin, 176, 208, 0, true, 17);

    String str = null;

    // A sideIndex outside 0..2 leaves str null when it reaches drawText.
    switch (sideIndex) {
    case 0:
      str = this.texts[75];
      break;
    case 1:
      str = this.texts[76];
      break;
    case 2:
      str = this.texts[77];
    }

    drawText(str, 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 1 * lineHeight, 0);
    paramGraphics.setColor(16777215);
    drawText(this.texts[78], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    // Index 1 shows texts[82] and index 2 shows texts[81], not in text order. A levelIndex outside
    // 0..2 leaves str holding the side label from the switch above, so that label is drawn again
    // on this row.
    switch (levelIndex) {
    case 0:
      str = this.texts[80];
      break;
    case 1:
      str = this.texts[82];
      break;
    case 2:
      str = this.texts[81];
    }

    drawText(str, 88, topMargin + 3 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 3 * lineHeight, 1);
    paramGraphics.setColor(16777215);
    drawText(this.texts[157], 0, 208, 176, 208, 0, false, 36);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.textStyle = 0;

    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[79].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + 2 * lineHeight, this.texts[78].length() * glyphWidth, glyphHeight, 0);
    }
  }

  private void paintOptionsMenu(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[79], 88, topMargin, 176, 208, 0, true, 17);

    String str = null;

    switch (sideIndex) {
    case 0:
      str = this.texts[75];
      break;
    case 1:
      str = this.texts[76];
      break;
    case 2:
      str = this.texts[77];
    }

    drawText(str, 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 1 * lineHeight, 0);
    paramGraphics.setColor(16777215);
    drawText(this.texts[78], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    switch (levelIndex) {
    case 0:
      str = this.texts[80];
      break;
    case 1:
      str = this.texts[82];
      break;
    case 2:
      str = this.texts[81];
    }

    drawText(str, 88, topMargin + 3 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 3 * lineHeight, 1);
    paramGraphics.setColor(16777215);
    drawText(this.texts[157], 0, 208, 176, 208, 0, false, 36);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.textStyle = 0;

    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[79].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + 2 * lineHeight, this.texts[78].length() * glyphWidth, glyphHeight, 0);
    }
  }

  /**
   * Same layout as paintDayBriefing, so keep the two in step.
   */
  private void paintDayReport(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[156], 88, topMargin, 176, 208, 0, true, 17);

    // The shown number is levelIndex + 1, so index 0 reads as 1.
    drawText(this.texts[69] + " " + 
      (levelIndex + 1), 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 1 * lineHeight, 0);
    paramGraphics.setColor(16777215);
    drawText(this.texts[155], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    paramGraphics.setColor(16777215);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);

    this.textStyle = 0;
    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[156].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + 2 * lineHeight, this.texts[155].length() * glyphWidth, glyphHeight, 0);
    }
  }

  private void paintDayBriefing(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[156], 88, topMargin, 176, 208, 0, true, 17);

    drawText(this.texts[69] + " " + 
      (levelIndex + 1), 88, topMargin + 1 * lineHeight, 176, 208, 0, true, 17);
    drawSideArrows(paramGraphics, topMargin + 1 * lineHeight, 0);
    paramGraphics.setColor(16777215);
    drawText(this.texts[155], 88, topMargin + 2 * lineHeight, 176, 208, 0, true, 17);

    paramGraphics.setColor(16777215);
    drawSoftKeyLabels(this.texts[0], this.texts[58]);

    this.textStyle = 0;
    switch (menuSelection[this.currentScreen]) {
    case 0:
      drawBorderedBox(paramGraphics, topMargin, this.texts[156].length() * glyphWidth, glyphHeight, 0);
      break;
    case 1:
      drawBorderedBox(paramGraphics, topMargin + 2 * lineHeight, this.texts[155].length() * glyphWidth, glyphHeight, 0);
    }
  }

  private void paintInfo(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.menuFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;

    bonusTime = drawText(this.texts[218], 88, topMargin, 152, 208 - topMargin - lineHeight, 
      menuCursor, false, 17);

    drawScrollFrame(paramGraphics);
    if (bonusTime < 0) {
      drawRoundedCorner(paramGraphics, 88 - arrowSize, 208 - lineHeight, arrowSize, arrowSize, 1);
    }

    if (menuCursor > 0) {
      drawRoundedCorner(paramGraphics, 88, 208 - lineHeight, arrowSize, arrowSize, 0);
    }

    paramGraphics.setClip(0, 0, 176, 208);
    paramGraphics.setColor(16777215);
    drawText(this.texts[58], 176, 208, 176, 208, 0, false, 40);
    this.textStyle = 0;
  }

  private void paintCredits(Graphics paramGraphics) {
    paramGraphics.setClip(0, 0, 176, 208);
    drawBackdrop(paramGraphics);
    selectFont(this.messageFont, false);
    paramGraphics.setColor(16777215);
    this.textStyle = 0;
    drawText(this.texts[52], 88, 104, 176, 208, 0, false, 17);
    selectFont(this.menuFont, false);
    drawSoftKeyLabels(this.texts[53], this.texts[54]);
    this.textStyle = 0;
  }
}
