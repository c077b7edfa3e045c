/*
 * Holds a tile map read from a stream and draws it relative to a scrolling camera. Each 16-bit
 * cell packs a tileset index in bits 0-8 (511 draws nothing), a 5-bit cell type in bits 9-13 and
 * two flags in bits 14 and 15 that are passed to getFlipMode. loadMap and setViewSize both end in
 * resetCamera, whose scroll bounds need the map and view sizes, and resetCamera also clears the
 * focus. updateCamera then follows the focus actor or a fixed point. paintMap draws straight to
 * the screen, while paintRegion fills bufferImage, which must be set before setFocus.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
    // map data
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cellWidth = 16;
    public static int cellHeight = 16;
    public static int tilesetIndex = -1;
    public static int tilesPerRow;
    public static int mapWidth, mapHeight;
    public static int mapPixelWidth, mapPixelHeight;
    public static short[] tiles;
    public static int colCount, rowCount, cellCount;

    // camera / viewport
    public static int cameraX, cameraY;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int viewWidth, viewHeight;
    private static int visibleCols, visibleRows;
    private static int startCol, startRow, endCol, endRow;

    // transient render
    public static int hitCol, hitRow;
    public static int tileValue, clipX, clipY, tileId, transform, srcX, srcY;
    public static int loopCol, loopRow;
    public static int maxX, minX, maxY, minY;
    public static Actor focus;
    public static int[] anchorOffsets = new int[3];
    public static boolean autoScroll;
    public static byte scrollActorSlot, scrollActorState;
    public static int targetX, targetY, maxStep, prevX, prevY;
    public static int anchorX = 0, anchorY = 0;
    public static int focusX, focusY;
    public static int shake = 0;
    public static boolean snapToFocus;
    public static boolean cameraMoved;

    public final static void setViewSize(int width, int height)
    {
        viewWidth = width;
        viewHeight = height - 0;
        // Two extra columns and rows cover tiles cut by both edges; these counts are also the wrap
        // size of the buffer in paintRegion.
        visibleCols = viewWidth / tileWidth + 2;
        visibleRows = viewHeight / tileHeight + 2;
        // Horizontal anchors for the focus are 30 percent, 70 percent and half of the width; a
        // 240-wide view gives 72, 168 and 120.
        anchorOffsets[0] = 3 * viewWidth / 10;
        anchorOffsets[1] = viewWidth - anchorOffsets[0];
        anchorOffsets[2] = viewWidth >> 1;
        anchorY = anchorX = viewWidth >> 1;
        anchorY = viewHeight >> 1;
        resetCamera();
    }

    public final static void loadMap(InputStream input, int tilesetImageIndex)
    {
        // read header
        GameCanvas.skipBytes(input, 1);
        tilesetIndex = tilesetImageIndex;
        mapWidth = GameCanvas.readInt16(input);
        mapHeight = GameCanvas.readInt16(input);
        tileWidth = GameCanvas.readInt16(input);
        tileHeight = GameCanvas.readInt16(input);
        tilesPerRow = GameCanvas.getImageWidth(tilesetIndex) / tileWidth;
        int totalTiles = mapWidth * mapHeight;
        mapPixelWidth = mapWidth * tileWidth;
        mapPixelHeight = mapHeight * tileHeight;
        tiles = new short[totalTiles];
        for (int i = 0; i < totalTiles; i++)
        {
            tiles[i] = (short) GameCanvas.readInt16(input);
        }
        // -1 when the map holds no cell at index mapWidth * 17 + 57.
        System.out.println("TITLE:" + (mapWidth * 17 + 57 < totalTiles ? tiles[mapWidth * 17 + 57] : -1));
        System.out.println();

        colCount = mapWidth;
        rowCount = mapHeight;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        cellCount = colCount * rowCount;
        for (int cell = 0; cell < cellCount; cell++)
        {
            // marker cell: measure the column down to the end marker (type 5) and spawn there
            if (typeOf(cell) == 4)
            {
                int col = cell % colCount, row = cell / colCount;
                int segments = 1;
                // Scanning starts one row below the marker cell, which is past the map for a
                // marker in the bottom row.
                int cellBelow = row * colCount + col + colCount;
                while (cellBelow < cellCount && typeOf(cellBelow) != 5)
                {
                    segments++;
                    // The scan ends at the bottom edge or once segments passes 30, so a column
                    // with no end marker still gives a finite count; Vine keeps at most 20
                    // segments.
                    if ((cellBelow += colCount) >= cellCount || segments > 30)
                    {
                        break;
                    }
                }
                // segments counts rows from marker to end marker inclusive, e.g. marker at row 2 and
                // end at row 5 gives 4.
                segments++;
                GamePlay.addVine(col * cellWidth + 8, row * cellHeight + 8, segments);
            }
        }

        resetCamera();
    }

    private static void resetCamera()
    {
        // calculate scroll bounds
        maxX = mapWidth * tileWidth - viewWidth;
        minX = 0;
        maxY = mapHeight * tileHeight - viewHeight;
        minY = 0;
        cameraX = 0;
        cameraY = 0;
        shake = 0;
        focus = null;
    }

    public static void paintMap(Graphics g)
    {
        int startCol = cameraX / tileWidth;
        // One extra column and row cover a tile cut by the far edge; e.g. cameraX 20, a 240-pixel
        // screen and 16-pixel tiles give startCol 1 and endCol 17.
        int endCol = (cameraX + GameCanvas.screenWidth / 1) / tileWidth + 1;
        int startRow = cameraY / tileHeight;
        int endRow = (cameraY + GameCanvas.screenHeight / 1) / tileHeight + 1;
        for (int col = startCol; col < startCol + endCol; col++)
        {
            if (col < 0 || col >= mapWidth)
            {
                continue;
            }
            for (int row = startRow; row < startRow + endRow; row++)
            {
                if (row < 0 || row >= mapHeight)
                {
                    continue;
                }
                tileValue = tileAt(col, row);
                tileId = tileValue & 0x1ff;
                if (tileId != 511)
                {
                    transform = 0;
                    transform = GameCanvas.getFlipMode((tileValue & 0x4000) != 0, (tileValue & 0x8000) != 0, false);
                    // The tileset is read row by row; e.g. with 8 tiles per row and 16-pixel
                    // tiles, tile 19 comes from (48, 32).
                    srcX = tileId % tilesPerRow * tileWidth;
                    srcY = tileId / tilesPerRow * tileHeight;
                    if (transform == 0)
                    {
                    }
                    GameCanvas.drawImageRegion(col * tileWidth - cameraX, row * tileHeight - cameraY, tileWidth, tileHeight, srcX, srcY, GameCanvas.getImage(tilesetIndex), g, transform);
                }
            }
        }
    }

    /**
     * Returns -1 outside the map, which masked with 0x1ff is 511, the empty tile; for an in-range
     * col the modulo leaves it unchanged.
     */
    private static int tileAt(int col, int row)
    {
        if (row < 0 || row >= mapHeight || col < 0 || col >= mapWidth)
        {
            return -1;
        }
        return tiles[row * mapWidth + col % mapWidth];
    }

    /**
     * Draws an inclusive block of cells into bufferImage at positions wrapped modulo visibleCols
     * and visibleRows, so the buffer works as a ring; e.g. with 17 visible columns, column 20
     * lands in buffer column 3. Each cell is filled black first, so an empty tile clears whatever
     * was there.
     */
    private static void paintRegion(int startCol, int startRow, int endCol, int endRow)
    {
        for (loopRow = startRow; loopRow <= endRow; loopRow++)
        {
            if (loopRow < 0 || loopRow >= mapHeight)
            {
                continue;
            }
            for (loopCol = startCol; loopCol <= endCol; loopCol++)
            {
                if (loopCol < 0 || loopCol >= mapWidth)
                {
                    continue;
                }
                tileValue = tileAt(loopCol, loopRow);
                clipX = loopCol % visibleCols * tileWidth;
                clipY = loopRow % visibleRows * tileHeight;
                tileId = tileValue & 0x1ff;
                bufferGraphics.setClip(clipX, clipY, tileWidth, tileHeight);
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(clipX, clipY, tileWidth, tileHeight);
                if (tileId != 511)
                {
                    transform = 0;
                    transform = GameCanvas.getFlipMode((tileValue & 0x4000) != 0, (tileValue & 0x8000) != 0, false);
                    srcX = tileId % tilesPerRow * tileWidth;
                    srcY = tileId / tilesPerRow * tileHeight;
                    if (transform == 0)
                    {
                    }
                    GameCanvas.drawImageRegion(clipX, clipY, tileWidth, tileHeight, srcX, srcY, GameCanvas.images[tilesetIndex], bufferGraphics, transform);
                }
            }
        }
    }

    public final static void updateCamera(boolean instant)
    {
        // The camera stays put while GamePlay.showBottomBar is set, and cameraMoved keeps its last
        // value.
        if (GamePlay.showBottomBar)
        {
            return;
        }
        // Without a focus actor the last focusX and focusY remain the target, which is how jumpTo
        // aims at a fixed point.
        if (focus != null)
        {
            focusX = focus.posX;
            focusY = focus.posY;
        }
        // Anchor 2 centres the focus. Otherwise anchor 1 is used when there is no focus or the
        // actor's facing flag is set, and anchor 0 when it is not.
        int anchorIndex = 1;
        if (snapToFocus || GamePlay.showOverlay)
        {
            anchorIndex = 2;
        }
        else
        {
            if (focus == null || focus.hasFacingFlag())
            {
                anchorIndex = 1;
            }
            else
            {
                anchorIndex = 0;
            }
        }
        anchorX = anchorOffsets[anchorIndex];
        targetX = focusX - anchorX;
        targetY = focusY - anchorY;

        // When instant is false the camera jumps straight to the target; when true it moves only
        // part of the way on each call.
        if (instant)
        {
            // With the overlay each axis moves at most maxStep per call; e.g. maxStep 32, cameraX
            // 100 and targetX 200 give 132.
            if (GamePlay.showOverlay)
            {
                if (targetX < cameraX - maxStep)
                {
                    targetX = cameraX - maxStep;
                }
                else if (targetX > cameraX + maxStep)
                {
                    targetX = cameraX + maxStep;
                }
                if (targetY < cameraY - maxStep)
                {
                    targetY = cameraY - maxStep;
                }
                else if (targetY > cameraY + maxStep)
                {
                    targetY = cameraY + maxStep;
                }
            }
            else
            {
                // A local step, so the maxStep set for the overlay is kept.
                // X moves a quarter of the gap, truncated toward zero, at most 32 either way;
                // e.g. a gap of 100 moves 25.
                int step = (targetX - cameraX) / 4;
                step = step > 32 ? 32 : step < -32 ? -32 : step;
                targetX = cameraX + step;

                // Y moves a quarter of the gap rounded down, capped at 32, so a gap under 4 pixels
                // does not move.
                if (targetY < cameraY)
                {
                    step = cameraY - targetY >> 2;
                    step = step > 32 ? 32 : step;
                    targetY = cameraY - step;
                }
                else if (targetY > cameraY)
                {
                    step = targetY - cameraY >> 2;
                    step = step > 32 ? 32 : step;
                    targetY = cameraY + step;
                }
            }
        }
        if (targetX < minX)
        {
            targetX = minX;
        }
        else if (targetX > maxX)
        {
            targetX = maxX;
        }
        if (targetY < minY)
        {
            targetY = minY;
        }
        else if (targetY > maxY)
        {
            targetY = maxY;
        }

        // Shake flips sign on each call and halves on its positive turns, so startShake(3) offsets
        // Y by -8, +8, -4, +4, -2, +2, -1, +1, then 0. It is added after clamping, so it can push
        // the view past the map edge.
        prevX = cameraX;
        prevY = cameraY;
        shake *= -1;
        targetY += shake;
        if (shake > 0)
        {
            shake >>= 1;
        }
        cameraX = targetX;
        cameraY = targetY;
        // center the map when it is not larger than the view
        if (mapPixelWidth <= viewWidth)
        {
            cameraX = (mapPixelWidth - viewWidth) >> 1;
        }
        if (mapPixelHeight <= viewHeight)
        {
            cameraY = (mapPixelHeight - viewHeight) >> 1;
        }
        cameraMoved = prevX != cameraX || prevY != cameraY;
    }

    public final static void startShake(int strength)
    {
        shake = 1 << strength;
    }

    public final static void setFocus(Actor actor, boolean instant)
    {
        // maxStep becomes 32, actor becomes the focus and the camera is updated once.
        setFocusWithStep(actor, instant, 32);
        if (focus == actor)
        {
            return;
        }
        focus = actor;
        updateCamera(instant);
        if (actor != null)
        {
            startCol = cameraX / tileWidth;
        }
        startRow = cameraY / tileHeight;
        endCol = (cameraX + viewWidth) / tileWidth;
        endRow = (cameraY + viewHeight) / tileHeight;
        clearBuffer();
        paintRegion(startCol, startRow, endCol, endRow);
    }

    public final static void setFocusWithStep(Actor actor, boolean instant, int step)
    {
        maxStep = step;
        if (focus != actor)
        {
            focus = actor;
        }
        updateCamera(instant);
    }

    public final static void jumpTo(int x, int y, boolean instant, int step)
    {
        // Clearing focus keeps this point as the target on later calls until a focus is set.
        focus = null;
        focusX = x;
        focusY = y;
        maxStep = step;
        updateCamera(instant);
    }

    private static void clearBuffer()
    {
        // The clip is reset to the whole buffer first, because paintRegion leaves it clipped to
        // the last cell.
        bufferGraphics.setClip(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
    }

    /**
     * Returns the 5-bit type of the cell holding pixel (x, y), or -1 when the index leaves the
     * map. Only the final index is checked, so an x past the right edge wraps within its row; e.g.
     * with 20 columns, hitCol 22 reads column 2. An x from -15 to -1 divides to column 0.
     */
    public final static int getCellType(int x, int y)
    {
        hitCol = x / cellWidth;
        hitRow = y / cellHeight;
        tileValue = hitRow * colCount + hitCol % colCount;
        if (tileValue < 0 || tileValue >= cellCount)
        {
            return -1;
        }
        return (tiles[tileValue] & 0x3e00) >> 9;
    }

    /**
     * Computes the same as getCellType; tileValue holds the index and is shared with the drawing
     * code, which overwrites it.
     */
    public final static int readCellType(int x, int y)
    {
        hitCol = x / cellWidth;
        hitRow = y / cellHeight;
        tileValue = hitRow * colCount + hitCol % colCount;
        if (tileValue < 0 || tileValue >= cellCount)
        {
            return -1;
        }
        return (tiles[tileValue] & 0x3e00) >> 9;
    }

    private static int typeOf(int cell)
    {
        // Unchecked, for loadMap's indices that are already in range.
        return (tiles[cell] & 0x3e00) >> 9;
    }
}
