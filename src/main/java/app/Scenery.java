/*
 * Holds one stage's 32-pixel tiles, its tile map and a background cut into one-pixel rows, and
 * draws them under a horizontal scroll. loadStage slices the stage image into tiles and builds the
 * background strips. loadMap reads the map size and tile bytes, then resets the scroll. scrollTo
 * sets scrollX and offsetX, which render and drawTiles use to pick and place the visible tiles. On
 * levels 2 to 4, render adds a second pass through drawTiles that animates tiles and records
 * dropX.
 */
package app;

import com.platform.util.Resources;
import engine.SpriteSheet;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scenery {

    // mapa principal
    private Image[] tiles;
    private int cols, rows;
    int pixelWidth;
    private int pixelHeight;
    /**
     * Tile indexes in row order, one byte each. cols times rows must fit in 1024.
     */
    private byte[] tileMap = new byte[1024];
    private byte[] animTimers = new byte[1024]; // para animacion de los tiles
    int viewWidth;
    private int viewHeight;
    /**
     * Last applied scroll position, compared by the unforced path of scrollTo.
     */
    private int lastScrollX;
    private int lastScrollY;

    int scrollX;
    private int scrollY;
    /**
     * The negated scroll. A tile at column c is drawn at offsetX + c * 32.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Added to tile 0 in the stage 2 pass, so it selects which tile image is drawn.
     */
    byte animFrame;

    /**
     * Taken from App.stageIds for the current level. It names the stage files and chooses the
     * drawTiles animation.
     */
    byte stage;
    int dropX;
    // fondo
    private int stripOffset;
    private Image[] strips;

    // carga una zona dependiendo del nivel actual
    public final void loadStage() {
        try {
            stage = App.stageIds[App.game.level];
            // Tiles are sliced left to right, then top to bottom. For example, a 96 by 64 image
            // gives 6 tiles, and tile index = row * 3 + column.
            Image img = Image.createImage("/fase" + stage + "_t.png");
            tiles = new Image[(img.getWidth() >> 5) * (img.getHeight() >> 5)];
            int index = 0;
            for (int ty = 0; ty < img.getHeight(); ty += 32) {
                for (int tx = 0; tx < img.getWidth(); tx += 32) {
                    tiles[index] = Image.createImage(32, 32);
                    tiles[index].getGraphics().drawImage(img, -tx, -ty, 0);
                    index++;
                }
            }
        } catch (Exception ioe) {
        }

        loadBackground("/suelo.dat", "/suelo" + stage + ".pal", stage);

        // The maximum value differs from any real scroll, so the first unforced scrollTo never
        // returns early.
        lastScrollX = Integer.MAX_VALUE;
        lastScrollY = Integer.MAX_VALUE;
    }

    // anchura en pixeles de la vista
    public final void setViewWidth(int viewWidth) {
        // The view height is fixed at 128. Only the width varies.
        if (viewWidth == this.viewWidth && 128 == viewHeight) {
            return;
        }
        this.viewWidth = viewWidth;
        this.viewHeight = 128;
    }

    // inicializa el escenario cargando el archivo especificado
    public final boolean loadMap(String mapName) {
        try {
            InputStream is = getClass().getResourceAsStream(mapName);
            if (is == null) {
                return false;
            }

            // The first two bytes give columns and rows, each 0 to 255, followed by cols times
            // rows tile bytes. For example, 40 columns make a level 1280 pixels wide.
            cols = is.read();
            pixelWidth = cols << 5; // ancho del nivel en pixels
            rows = is.read();
            pixelHeight = rows << 5; // alto del nivel en pixels

            Resources.readFully(is, tileMap, 0, cols * rows);
            is.close();
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
        // Forces the view back to the level's left edge.
        scrollTo(0, true);

        return true;
    }

    // pinta los tiles actuales en la pantalla.
    private final void drawTiles(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        // For example, scrollX 40 and width 176 give columns 1 to 6 (215 >> 5), so 6 columns are
        // visible.
        int firstCol = scrollX >> 5;
        int firstRow = scrollY >> 5;
        int lastCol = scrollX + viewWidth - 1 >> 5;
        int lastRow = scrollY + viewHeight - 1 >> 5;
        int visibleCols = lastCol - firstCol + 1;
        int visibleRows = lastRow - firstRow + 1;
        // Moves mapOffset past the columns that are off screen to reach the next visible row.
        int skipCols = cols - visibleCols;
        int drawX = offsetX + (firstCol << 5);
        int drawY = offsetY + (firstRow << 5);
        int mapOffset = firstRow * cols + firstCol;
        int tileY = drawY;
        // dropX stays 0 when no tile 15 is visible. Otherwise it is the world x of the last one
        // drawn.
        dropX = 0;

        for (int rows = visibleRows; rows != 0; --rows) {
            int tileX = drawX;
            for (int cols = visibleCols; cols != 0; --cols, tileX += 32, mapOffset++) {

                // Only stages 1 and 2 draw here. Other stages draw nothing in this pass.
                switch (stage) {
                    case 1:

                        if (tileMap[mapOffset] == 0) {
                            // Stage 1 animates each tile 0 with its own counter. Counts 1 to 11
                            // draw tiles[count >> 2], counts up to 17 draw tiles[2], and tiles[1]
                            // up to 23. Past 104 the counter resets to -1, so the cycle lasts 106
                            // frames.
                            if (++animTimers[mapOffset] < 12) {
                                g.drawImage(tiles[animTimers[mapOffset] >> 2], tileX, tileY, 0);
                            } else if (animTimers[mapOffset] < 18) {
                                g.drawImage(tiles[2], tileX, tileY, 0);
                            } else if (animTimers[mapOffset] < 24) {
                                g.drawImage(tiles[1], tileX, tileY, 0);
                            } else if (animTimers[mapOffset] > 104) {
                                animTimers[mapOffset] = -1;
                            }
                        }

                        break;
                    case 2:

                        if (tileMap[mapOffset] == 0) {
                            // Tile 0 draws tiles[animFrame], so animFrame selects the variant.
                            g.drawImage(tiles[tileMap[mapOffset] + animFrame], tileX, tileY, 0);
                        }
                        if (tileMap[mapOffset] == 15) {
                            dropX = tileX + App.game.cameraX;
                        }

                        break;
                }

            }
            mapOffset += skipCols;
            tileY += 32;
        }
    }

    // scrollea a las coordenadas dadas
    public final void scrollTo(int x, boolean force) {
        // scrollX is limited to [0, pixelWidth - viewWidth], so the view never passes either end
        // of the level.
        int newX = MathUtil.clamp(x, 0, pixelWidth - viewWidth);

        scrollX = newX;
        scrollY = MathUtil.clamp(0, 0, pixelHeight - viewHeight);
        offsetX = -scrollX;
        offsetY = -scrollY;

        // Without force, an unchanged position returns early. Both deltas are capped at the view
        // size.
        if (!force) {
            int deltaX = Math.min(viewWidth, Math.abs(lastScrollX - newX));
            int deltaY = Math.min(viewHeight, Math.abs(lastScrollY - scrollY));

            if (deltaX == 0 && deltaY == 0) {
                return;
            }
        }

        lastScrollX = newX;
        lastScrollY = scrollY;
    }

    // pinta el escenario
    public final void render(Graphics graphics, int layerY) {
        // Shifts drawing down by layerY for the tiles. The matching translate afterwards undoes
        // it.
        graphics.translate(0, layerY);

        if (viewWidth != 0 && viewHeight != 0) {
            graphics.clipRect(0, 0, viewWidth, viewHeight);
            int firstCol = scrollX >> 5;
            int firstRow = scrollY >> 5;
            int lastCol = scrollX + viewWidth - 1 >> 5;
            int lastRow = scrollY + viewHeight - 1 >> 5;
            int visibleCols = lastCol - firstCol + 1;
            int visibleRows = lastRow - firstRow + 1;
            int skipCols = cols - visibleCols;
            int drawX = offsetX + (firstCol << 5);
            int drawY = offsetY + (firstRow << 5);
            int mapOffset = firstRow * cols + firstCol;
            int tileY = drawY;
            for (int row = visibleRows; row != 0; row--) {
                int tileX = drawX;
                for (int col = visibleCols; col != 0; col--) {
                    byte tile;
                    // A tile index at or past the end of the tile set is drawn as tile 0.
                    if ((tile = tileMap[mapOffset++]) >= tiles.length) {
                        tile = 0;
                    }
                    graphics.drawImage(tiles[tile], tileX, tileY, 0);
                    tileX += 32;
                }

                mapOffset += skipCols;
                tileY += 32;
            }
        }

        graphics.translate(0, -layerY);

        // Levels 0 and 1 draw only the base tiles. Levels 2 to 4 add the drawTiles pass, which
        // resets the clip with setClip.
        switch (App.game.level) {
            case 0:
                break;
            case 1:
                break;
            case 2:

                graphics.translate(0, layerY);
                drawTiles(graphics);

                graphics.translate(0, -layerY);
                break;
            case 3:

                graphics.translate(0, layerY);
                drawTiles(graphics);

                graphics.translate(0, -layerY);
                break;
            case 4:
                graphics.translate(0, layerY);
                drawTiles(graphics);
                graphics.translate(0, -layerY);
                break;
        }

    }

    // carga el fondo y lo corta en tiras de una linea
    private void loadBackground(String imagePath, String palettePath, byte stageId) {
        try {
            SpriteSheet sheet = new SpriteSheet();

            Image img = null;
            if (imagePath.charAt(0) != '/') {
                imagePath = "/" + imagePath;
            }
            if (palettePath.charAt(0) != '/') {
                palettePath = "/" + palettePath;
            }
            InputStream palStream = sheet.getClass().getResourceAsStream(palettePath);
            if (palStream != null) {
                DataInputStream stream = new DataInputStream(palStream);
                // The palette stream holds a short, a colour count where 0 means 256, and then
                // three bytes per colour.
                short paletteInfo = stream.readShort();
                int colors = stream.readByte() & 0xff;
                if (colors == 0) {
                    colors = 256;
                }
                byte[] colorTable = new byte[colors * 3];
                Resources.readFully(stream, colorTable, 0, colorTable.length);
                stream.close();
                InputStream imgStream = sheet.getClass().getResourceAsStream(imagePath);
                if (imgStream != null) {
                    DataInputStream imgData = new DataInputStream(imgStream);
                    // Java evaluates arguments left to right, so two shorts and then an int are
                    // read before decodeImage consumes the rest of the stream.
                    img = sheet.decodeImage(imgData.readShort(), imgData.readShort(), colorTable,
                            paletteInfo, imgData, imgData.readInt());
                    imgData.close();
                }
            }

            sheet.release();

            int width = img.getWidth();

            // selecciona la parte a ser mostrada
            stripOffset = img.getWidth() - 240 >> 1;

            // One strip per image row, except the last, which also carries the base image.
            strips = new Image[img.getHeight()];

            int i;
            for (i = 0; i < img.getHeight() - 1; i++) {
                strips[i] = Image.createImage(width, 1);
                strips[i].getGraphics().drawImage(img, 0, -i, 0);
            }
            Image base = Resources.loadImage("/base" + stageId + ".png");

            // The last strip is as tall as the base image. It holds the image's last row at the
            // top, with copies of the base tiled from y 1.
            strips[i] = Image.createImage(width, base.getHeight());
            Graphics gfx = strips[i].getGraphics();
            gfx.drawImage(img, 0, -i, 0);

            int baseW = base.getWidth();
            // The start centres one copy. For width 320 and baseW 48: 136 % 48 = 40, minus 48
            // gives -8, and copies at -8, 40, 88 and so on cover all 320 pixels, with the one at
            // 136 centred.
            for (int posX = (width - baseW >> 1) % baseW - baseW; posX < width; posX += baseW) {
                gfx.drawImage(base, posX, 1, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // pinta el fondo con el efecto de desfase a partir de las tiras
    public final void drawStrips(Graphics g, int posX, int posY) {
        // posX modulo 16, kept in 0 to 15 even when posX is negative.
        int xx = (posX % 16);
        if (xx < 0) {
            xx += 16;
        }

        // x2 is fixed point with 8 fractional bits. Row i starts at xx, and each row adds (1 + xx)
        // / 16 pixels. For example, with xx = 4, row 0 shifts 4 pixels and row 16 shifts 9.
        int x2 = (xx << 8);
        int x2Delta = (256 + (xx << 8)) / 16;

        for (int i = 0; i < strips.length; i++) {
            g.drawImage(strips[i], (x2 >> 8) - stripOffset, posY + i, 0);
            x2 += x2Delta;
        }
    }

    /**
     * Drops the map, the timers and the tiles. strips and stripOffset keep their values.
     */
    protected final void release() {
        tileMap = null;
        animTimers = null;
        for (int i = tiles.length - 1; i >= 0; i--) {
            tiles[i] = null;
        }
        tiles = null;
    }
}
