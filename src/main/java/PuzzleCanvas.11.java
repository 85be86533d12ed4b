import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleCanvas extends BaseCanvas implements Runnable {
    private static byte[][] tiles;
    private static byte[][] cellFlags;
    private static byte[][] cellOwners;
    private static byte[][] cellFlags2;
    private static boolean[] visited;
    private static byte mapRows;
    private static byte mapCols;
    private static byte currentPhase;
    private static byte stage = 1;
    private static byte aiLevel = 1;
    private static boolean paused;
    private byte selectedIndex;
    private static boolean gameOver;
    public static int offsetX;
    public static int offsetY;
    private static byte nextState;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte cellCol;
    private static byte cellRow;
    private static int pixelX;
    private static int pixelY;
    private static byte rightCell;
    private static byte menuState;
    private static byte backgroundId;
    private static boolean redraw;
    private Image crosshairImage;
    private Image arrowImage;
    private Image backgroundImage;

    private void paintMap(Graphics g) {
        // pixelX eases toward the cursor cell's screen position (cellCol * 32 - offsetX) by 8px a
        // frame. Because 8 divides 32, it always lands exactly on a cell boundary.
        if (cellCol * 32 - offsetX < pixelX) {
            pixelX -= 8;
        } else if (cellCol * 32 - offsetX > pixelX && pixelX < offsetX + 176 - 64) {
            pixelX += 8;
        }

        paintSelection(g, 0, 0);

        // Scrolling moves the camera 8px a frame and shifts pixelX back by the same amount, so the
        // cursor keeps its screen position while the map slides under it. The selection is drawn
        // again with the opposite shift, which puts it where it sat before this step.
        if (offsetX + 176 - 64 <= cellCol * 32 && offsetX + 176 + 8 <= mapPixelWidth
                && offsetX - cellCol * 32 < 32) {
            offsetX += 8;
            pixelX -= 8;
            paintSelection(g, -8, 0);
        } else if (cellCol * 32 <= offsetX + 32 && offsetX - 8 >= 0) {
            offsetX -= 8;
            pixelX += 8;
            paintSelection(g, 8, 0);
        }

        if (cellRow * 32 - offsetY < pixelY) {
            pixelY -= 8;
            paintSelection(g, 0, 0);
        } else if (cellRow * 32 - offsetY > pixelY) {
            pixelY += 8;
            paintSelection(g, 0, 0);
        }

        // Vertical scrolling keeps 20px of margin at the bottom for the status bar. For example,
        // offsetY 0 starts scrolling once cellRow * 32 reaches 132.
        if (offsetY + 208 - 96 + 20 <= cellRow * 32 && offsetY + 208 + 8 - 20 <= mapPixelHeight) {
            offsetY += 8;
            pixelY -= 8;
            paintSelection(g, 0, -8);
        } else if (cellRow * 32 <= offsetY + 32 && offsetY - 8 >= 0) {
            offsetY -= 8;
            pixelY += 8;
            paintSelection(g, 0, 8);
        }

        if (gameState == 60) {
            // Diamond-shaped area around the cursor: widens until the cursor row, then narrows
            int k = 0;
            int l = 0;

            // Rows cellRow-2..cellRow+2 get widths 1, 3, 5, 3, 1. l grows after each row until the
            // cursor row sets k, then shrinks.
            for (byte y = (byte) (cellRow - 2); y <= (byte) (cellRow + 2); y++) {
                for (byte x = (byte) (cellCol - l); x <= (byte) (cellCol + l); x++) {
                    // Cells off the map are skipped, so the diamond is clipped at the edges.
                    if (x < mapRows && x >= 0 && y < mapCols && y >= 0) {
                        drawTileImage(g, x, y, 128);

                        if (y == cellRow) {
                            k = 1;
                        }
                    }
                }

                if (k == 0) {
                    l++;
                } else {
                    l--;
                }
            }

            return;
        }

        if (gameState == 61) {
            drawTileImage(g, cellCol, cellRow, 128);
            return;
        }

        if (gameState == 62) {
            // Covers five columns centred on the cursor, on the cursor row and the row below.
            for (int x = -2; x <= 2; x++) {
                drawTileImage(g, (byte) (cellCol + x), cellRow, 128);
                drawTileImage(g, (byte) (cellCol + x), (byte) (cellRow + 1), 128);
            }

            return;
        }

        if (redraw && !gameOver) {
            g.setClip(pixelX, pixelY, 32, 32);
            // frameCounter % 20 / 10 * 32 alternates 0 and 32 every 10 frames, so the 32x32 clip
            // shows one of two crosshair frames. Anchor 20 is TOP|LEFT.
            g.drawImage(crosshairImage, pixelX - frameCounter % 20 / 10 * 32, pixelY, 20);
        }
    }

    /**
     * The offsetX/offsetY parameters shadow the static camera fields. They are an extra shift
     * subtracted after the camera offset.
     */
    private void paintSelection(Graphics g, int offsetX, int offsetY) {
        if (selectedIndex != -1 && hasPiece(selectedIndex) && redraw) {
            g.setClip(getUnit(selectedIndex).col * 32 - PuzzleCanvas.offsetX - offsetX,
                    getUnit(selectedIndex).row * 32 - PuzzleCanvas.offsetY - offsetY, 32, 32);
            // The -64 picks the third and fourth 32px frames of the crosshair strip for the
            // selected unit, distinct from the cursor frames.
            g.drawImage(crosshairImage,
                    getUnit(selectedIndex).col * 32 - 64 - frameCounter % 20 / 10 * 32
                            - PuzzleCanvas.offsetX - offsetX,
                    getUnit(selectedIndex).row * 32 - PuzzleCanvas.offsetY - offsetY, 20);
        }
    }

    /**
     * Leaves outlineColor at 0 on return, so callers must set it again before drawing more
     * outlined text.
     */
    private void paintLabel(Graphics g, byte pieceId, boolean highlighted) {
        outlineColor = 16777215;
        g.setClip(0, 0, 176, 208);

        String name = getPieceName(pieceId);

        if (highlighted) {
            g.setColor(16646657);
        } else {
            g.setColor(6078729);
        }

        // Label at the top unless the cursor is near the top edge
        if (pixelY > 32) {
            g.fillRect(2, BaseCanvas.lineHeight + 2, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setColor(0);
            g.drawRect(2, BaseCanvas.lineHeight + 2, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setClip(0, 0, 176, 208);
            drawText(name.toLowerCase(), 2 + BaseCanvas.boxSize + 4, BaseCanvas.lineHeight, 176, 208, 0, false, 20);
        } else {
            g.fillRect(2, 188 - BaseCanvas.lineHeight - 13, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setColor(0);
            g.drawRect(2, 188 - BaseCanvas.lineHeight - 13, BaseCanvas.boxSize, BaseCanvas.boxSize);
            g.setClip(0, 0, 176, 208);
            drawText(name.toLowerCase(), 2 + BaseCanvas.boxSize + 4, 188 - BaseCanvas.lineHeight, 176, 208, 0, false, 36);
        }

        outlineColor = 0;
    }

    private void paintStatusBar(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 187, 176, 191);

        // Fills x 16..176 with five 32px slices of background. The side boxes at 0..16 and
        // 160..176 are painted over afterwards.
        for (int x = 16; x < 160; x += 32) {
            g.setClip(x, 188, 32, 32);

            if ((menuState <= 1 && (currentPhase >= 11)) || (menuState > 1 && backgroundId == 2)) {
                // The slice used depends on menuState/currentPhase, or on backgroundId once
                // menuState is above 1.
                g.drawImage(backgroundImage, x - getRowOffset(8), 188 - tileToPixel(8), 20);
            } else {
                g.drawImage(backgroundImage, x - getRowOffset(39), 188 - tileToPixel(39), 20);
            }
        }

        // For a backgroundId outside 0..2 no colour is set, and the box is filled with the
        // previous colour, black.
        switch (backgroundId) {
            case 0:
                g.setColor(16034898);
                break;
            case 1:
                g.setColor(7760182);
                break;
            case 2:
                g.setColor(14408666);
                break;
        }

        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 188, 16, 20);

        // In states 64, 65 and 66 the left box shows two outlined squares instead of the arrow
        // frame.
        if (gameState == 66 || gameState == 64 || gameState == 65) {
            g.setClip(0, 188, 16, 32);
            g.setColor(9505552);
            g.drawRect(2, 190, 8, 8);
            g.setColor(0);
            g.drawRect(5, 196, 8, 8);
        } else {
            g.setClip(0, 188, 16, 32);
            g.drawImage(arrowImage, -61, 188, 20);
        }

        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(16, 188, 1, 20);

        switch (backgroundId) {
            case 0:
                g.setColor(16034898);
                break;
            case 1:
                g.setColor(7760182);
                break;
            case 2:
                g.setColor(14408666);
                break;
        }

        g.setClip(0, 0, 176, 208);
        g.fillRect(160, 188, 16, 20);
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(160, 188, 1, 20);
        g.setClip(164, 188, 10, 32);
        g.drawImage(arrowImage, 87, 188, 20);
        g.setFont(font);
        g.setColor(16777215);

        if (backgroundId == 2) {
            g.setColor(0);
            outlineColor = 16777215;
        } else {
            g.setColor(16777215);
            outlineColor = 0;
        }

        // States 7 and 41 show only texts[20] centred. States other than 2 and 64 leave the bar
        // empty apart from the boxes.
        if (gameState != 7 && gameState != 41) {
            if (gameState == 2 || gameState == 64) {
                // 127 in cellOwners marks a cell with no owner. Cells flagged 1 in cellFlags2 show
                // texts[150] instead of unit or terrain info.
                if (cellOwners[cellCol][cellRow] != 127 && hasPiece(cellOwners[cellCol][cellRow])
                        && cellFlags2[cellCol][cellRow] != 1) {
                    // Flags 16 and 17 skip the full stat line. Flag 17 gets health plus texts[16],
                    // and flag 16 shows nothing here.
                    if (cellFlags[cellCol][cellRow] != 17 && cellFlags[cellCol][cellRow] != 16) {
                        paintLabel(g, cellFlags[cellCol][cellRow], getUnit(cellOwners[cellCol][cellRow]).enemy);
                        g.setColor(16777215);

                        // paintLabel reset outlineColor to 0, so the bar's text colours are
                        // restored before drawing values.
                        if (backgroundId == 2) {
                            g.setColor(0);
                            outlineColor = 16777215;
                        } else {
                            g.setColor(16777215);
                            outlineColor = 0;
                        }

                        // Three icon/value pairs centred in the bar
                        int xOffset = (176 - arrowImage.getHeight() * 6) / 2;

                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        // Each icon clip is one slot wide. Drawing the strip at xOffset, xOffset -
                        // h and xOffset - 2h shows its first, second and third h-wide frames.
                        g.drawImage(arrowImage, xOffset, 188, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight();
                        // Negative health is shown as 0.
                        drawText(Integer.toString(getUnit(cellOwners[cellCol][cellRow]).health < 0 ? 0
                                : getUnit(cellOwners[cellCol][cellRow]).health), xOffset, 190, 176, 208,
                                0, true, 20);
                        xOffset += arrowImage.getHeight();
                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset - arrowImage.getHeight(), 188, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight();
                        drawText(Integer.toString(getUnit(cellOwners[cellCol][cellRow]).attack), xOffset, 190,
                                176, 208, 0, true, 20);
                        xOffset += arrowImage.getHeight();
                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset - arrowImage.getHeight() * 2, 188, 20);
                        xOffset += arrowImage.getHeight();
                        g.setClip(0, 0, 176, 208);
                        drawText(Integer.toString(getUnit(cellOwners[cellCol][cellRow]).defense), xOffset, 190,
                                176, 208, 0, true, 20);
                    } else if (cellFlags[cellCol][cellRow] == 17 && cellFlags2[cellCol][cellRow] != 1) {
                        paintLabel(g, cellFlags[cellCol][cellRow], getUnit(cellOwners[cellCol][cellRow]).enemy);
                        g.setColor(16777215);

                        if (backgroundId == 2) {
                            g.setColor(0);
                            outlineColor = 16777215;
                        } else {
                            g.setColor(16777215);
                            outlineColor = 0;
                        }

                        int xOffset = (176 - arrowImage.getHeight() * 6) / 2;

                        g.setClip(xOffset, 188, arrowImage.getHeight(), arrowImage.getHeight());
                        g.drawImage(arrowImage, xOffset, 188, 20);
                        g.setClip(0, 0, 176, 208);
                        xOffset += arrowImage.getHeight();
                        drawText(Integer.toString(getUnit(cellOwners[cellCol][cellRow]).health), xOffset, 190,
                                176, 208, 0, true, 20);
                        g.setClip(0, 0, 176, 208);
                        // The extra 2px separates the health value from the following text.
                        xOffset += arrowImage.getHeight() + 2;
                        drawText(texts[16], xOffset, 190, 176, 208, 0, true, 20);
                    }
                } else if (cellFlags2[cellCol][cellRow] != 1) {
                    paintTerrainName(g);
                } else {
                    g.setClip(0, 0, 176, 208);
                    // Anchor 17 is TOP|HCENTER, centring the text on x 88, the middle of the 176px
                    // screen.
                    drawText(texts[150], 88, 190, 176, 208, 0, true, 17);
                }
            }

            outlineColor = 0;
            return;
        }

        g.setClip(0, 0, 176, 208);
        drawText(texts[20], 88, 190, 176, 208, 0, false, 17);
    }

    private void paintTerrainName(Graphics g) {
        g.setClip(0, 0, 176, 208);

        // The tile ranges are disjoint and together cover 0..63, so test order doesn't change the
        // result. A tile id outside them, or a backgroundId outside 0..2 in a switch, draws no
        // name.
        if (inRange(tiles[cellCol][cellRow], 61, 63)) {
            drawText(texts[2], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 56, 59)) {
            drawText(texts[3], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 60, 60)) {
            switch (backgroundId) {
                case 0:
                    drawText(texts[15], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[138], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[17], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cellCol][cellRow], 48, 49)) {
            drawText(texts[4], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 42, 47)) {
            drawText(texts[5], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 53, 53)) {
            drawText(texts[6], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 50, 51)) {
            drawText(texts[7], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 13, 23)) {
            drawText(texts[8], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 0, 0)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 1, 1)) {
            drawText(texts[46], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 2, 3)) {
            switch (backgroundId) {
                case 0:
                    drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[61], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[18], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cellCol][cellRow], 6, 6)) {
            switch (backgroundId) {
                case 0:
                    drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[140], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[140], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cellCol][cellRow], 11, 11)) {
            switch (backgroundId) {
                case 0:
                    drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[139], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[172], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cellCol][cellRow], 4, 5)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 7, 10)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 12, 12)) {
            drawText(texts[11], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 40, 41)) {
            drawText(texts[9], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 24, 39)) {
            drawText(texts[10], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 52, 52)) {
            drawText(texts[12], 88, 190, 176, 208, 0, true, 17);
        } else if (inRange(tiles[cellCol][cellRow], 54, 54)) {
            switch (backgroundId) {
                case 0:
                    drawText(texts[14], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[103], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[30], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        } else if (inRange(tiles[cellCol][cellRow], 55, 55)) {
            switch (backgroundId) {
                case 0:
                    drawText(texts[13], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 1:
                    drawText(texts[137], 88, 190, 176, 208, 0, true, 17);
                    break;
                case 2:
                    drawText(texts[30], 88, 190, 176, 208, 0, true, 17);
                    break;
            }
        }
    }
}
