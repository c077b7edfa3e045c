/*
 * Models a hanging vine as a chain of up to 20 points spaced 15 pixels apart, drawn from image 38
 * and swung by a velocity that the player can push. render skips vines outside the camera view,
 * draws the segments and then advances the motion. tryGrab finds the held segment, and the static
 * activeId and grabbed tell update which vine carries the player. Segments up to the held one
 * follow sinScale and cosScale of the swing value, while the rest ease toward their predecessor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Vine
{
    /**
     * The clip uses the screen size at class load, so GameCanvas.screenWidth and screenHeight must
     * be set by then.
     */
    public static final int clipWidth = GameCanvas.screenWidth;
    public static final int clipHeight = GameCanvas.screenHeight;
    public static int activeId = -1;
    public static boolean grabbed = false;

    public static int hitHalfWidth = 7;
    public static int hitHalfHeight = 7;
    public static int segmentHeight;
    public int[] segmentX = new int[20];
    public int[] segmentY = new int[20];
    public int[] segmentFrame = new int[20];
    public int baseX, baseY, tipX, tipY;
    public int hitIndex = 0;
    public int segmentCount;
    public int velocity, direction;
    public int swing, prevDirection;

    public int ownerId;

    public int relX, relY;

    static
    {
        String[] imageNames = { "/bine1.png", "/bine2.png" };
    }

    public static final void loadImages()
    {
        segmentHeight = GameCanvas.getImageHeight(38);
    }

    public int hitX, hitY;

    public int grabOffset, playerX, playerY;

    public Vine(int x, int y, int segments)
    {
        initSegments(x, y, segments);
    }

    private final void initSegments(int x, int y, int segments)
    {
        baseX = x;
        baseY = y;
        this.segmentCount = segments;

        // The arrays hold 20 points, and segments must be at least 1 because isOutOfView reads the
        // last one.
        if (this.segmentCount > 20)
        {
            this.segmentCount = 20;
        }
        for (int i = 0; i < this.segmentCount; i++)
        {
            segmentX[i] = x;
            segmentY[i] = y;
            y += 15;
        }
        direction = prevDirection = 0;
    }

    /**
     * True when the segment's 7-pixel half box lies wholly off screen in camera space; relX and
     * relY stay set for the caller.
     */
    private final boolean isCulled(int segment)
    {
        relX = segmentX[segment] - TileMap.cameraX;
        relY = segmentY[segment] - TileMap.cameraY;

        if ((relX + hitHalfWidth >= 0) && (relX - hitHalfWidth <= GameCanvas.screenWidth)
                && (relY + hitHalfHeight >= 0) && (relY - hitHalfHeight <= GameCanvas.screenHeight))
        {
            return false;
        }
        return true;
    }

    public final boolean isOutOfView()
    {
        tipX = segmentX[segmentCount - 1];
        tipY = segmentY[segmentCount - 1];
        // Vertically only the tip is checked against the top and only the base against the bottom;
        // horizontally the vine counts as out only when base and tip lie past the same side.
        if (tipY - TileMap.cameraY + hitHalfHeight < 0 || baseY - TileMap.cameraY - hitHalfHeight > GameCanvas.screenHeight)
        {
            return true;
        }
        if (!(baseX - TileMap.cameraX + hitHalfWidth >= 0 || tipX - TileMap.cameraX + hitHalfWidth >= 0) || baseX - TileMap.cameraX
                - hitHalfWidth > GameCanvas.screenWidth && tipX - TileMap.cameraX - hitHalfWidth > GameCanvas.screenWidth)
        {
            return true;
        }
        return false;
    }

    private final void drawSegments(Graphics g)
    {
        g.setClip(0, 0, clipWidth, clipHeight);
        int frame;

        for (int i = 0; i < segmentCount; i++)
        {
            if (isCulled(i))
            {
                continue;
            }
            relX = segmentX[i] - TileMap.cameraX;
            relY = segmentY[i] - TileMap.cameraY;
            frame = segmentFrame[i];
            // Frames are 15-pixel-wide columns of the strip, and each is drawn with its corner 7
            // pixels up and left of the point.
            GameCanvas.drawImageAnchored(relX - hitHalfWidth, relY - hitHalfHeight, 15, segmentHeight, frame * 15, 0,
                    GameCanvas.getImage(38), g);
        }
    }

    public final void render(Graphics g)
    {
        if (isOutOfView())
        {
            return;
        }
        drawSegments(g);
        // Motion runs only from render, so a vine out of view stops moving until it is drawn
        // again.
        update();
    }

    public final boolean tryGrab(int posX, int posY)
    {
        grabbed = false;
        if (isOutOfView())
        {
            return false;
        }
        for (int i = 0, cellType = 0; i < segmentCount; i++)
        {
            cellType = TileMap.readCellType(segmentX[i], segmentY[i]);
            // Segment 0 and segments over a solid or type-4 cell can't be grabbed. A hit needs
            // both distances from the segment's top-left corner to be within 15, and the first
            // match wins.
            if (i == 0 || Actor.isSolidTile(cellType) || cellType == 4)
            {
                continue;
            }
            hitX = segmentX[i] - hitHalfWidth;
            hitY = segmentY[i] - hitHalfHeight;

            if (Math.abs(posX - hitX) > 15 || Math.abs(posY - hitY) > 15)
            {
                continue;
            }
            hitIndex = i;
            grabbed = true;
            return true;
        }
        return false;
    }

    public final void addSwing(int vel)
    {
        velocity += vel;
        if (velocity > 5)
        {
            velocity = 5;
        }
        else if (velocity < -5)
        {
            velocity = -5;
        }
    }

    public static void resetGrab()
    {
        activeId = -1;
        grabbed = false;
    }

    public final boolean isSwinging()
    {
        if (velocity == 0 && swing == 0)
        {
            return false;
        }
        return true;
    }

    private final void update()
    {
        if (GameCanvas.paused)
        {
            return;
        }
        if (ownerId == activeId && grabbed)
        {
            // While the player moves vertically, the hold slides to the first segment within 15
            // pixels and grabOffset keeps the vertical distance. With no segment close enough, the
            // player is released, moved 40 down and set to state 6. Both paths return, so the vine
            // itself does not move that frame.
            if (Actor.player.velY != 0)
            {
                playerX = Actor.player.posX;
                playerY = Actor.player.posY;
                for (int i = 0; i < segmentCount; i++)
                {
                    hitX = segmentX[i] - hitHalfWidth;
                    hitY = segmentY[i] - hitHalfHeight;

                    if (Math.abs(playerX - hitX) >= 15 || Math.abs(playerY - hitY) >= 15)
                    {
                        continue;
                    }

                    hitIndex = i;
                    grabOffset = Actor.player.posY - segmentY[hitIndex];
                    return;
                }
                resetGrab();
                Actor.player.posY += 40;
                Actor.player.setState(6, true);
                Actor.player.velX = 0;
                return;
            }
            // Otherwise the player rides the held segment, on x always and on y only while the
            // vine has velocity.
            Actor.player.posX = segmentX[hitIndex];

            if (velocity != 0)
            {
                Actor.player.posY = segmentY[hitIndex] + grabOffset;
            }

            // A swing of 20 or more either way picks state 16 or 18, swapped when the player is
            // mirrored; within 10 of rest it picks 17 unless the player is in state 15.
            if (swing >= 20)
            {
                int animationState = Actor.player.isMirrored() ? 16 : 18;
                Actor.player.setState(animationState, false);
            }
            else if (swing <= -20)
            {
                int animationState = Actor.player.isMirrored() ? 18 : 16;
                Actor.player.setState(animationState, false);
            }
            else if (swing < 10 && swing > -10 && Actor.player.state != 15)
                Actor.player.setState(17, false);
        }
        // segments up to the grab point follow the swing, the rest trail behind
        for (int i = 0; i < segmentCount; i++)
        {
            final int distance = 15 * i;
            if (i <= hitIndex)
            {
                segmentX[i] = baseX + GameCanvas.sinScale(distance, swing);
                segmentY[i] = baseY + GameCanvas.cosScale(distance, swing);

                // Frame follows swing in steps of 20 with division toward zero. Swings 0 to 50
                // give frames 0 to 2 and -19 to -1 give 0, while negative quotients map to 3 minus
                // them, so -25 gives 4 and -45 gives 5.
                segmentFrame[i] = swing / 20;
                if (segmentFrame[i] > 3)
                {
                    segmentFrame[i] = 3;
                }
                else if (segmentFrame[i] < 0)
                {
                    segmentFrame[i] = 3 - segmentFrame[i];
                }
            }
            else
            {
                // Trailing points are pulled toward 15 pixels below their predecessor. x gaps
                // above 4 shrink to 4 and y gaps above 2 shrink to 2, gaps from 2 up to those
                // limits shrink to 1, and a gap of 1 closes.
                deltaX = (segmentX[i] - segmentX[i - 1]);
                deltaY = segmentY[i] - 15 - segmentY[i - 1];

                temp = Math.abs(deltaX);
                bendX = temp > 4 ? temp - 4 : temp == 1 ? 1 : temp - 1;
                if (temp == 0)
                {
                    bendX = 0;
                }
                temp = Math.abs(deltaY);
                bendY = temp > 2 ? temp - 2 : temp == 1 ? 1 : temp - 1;
                if (temp == 0)
                {
                    bendY = 0;
                }

                if (deltaX > 0)
                {
                    segmentX[i] -= bendX;
                }
                else
                {
                    segmentX[i] += bendX;
                }

                if (deltaY > 0)
                {
                    segmentY[i] -= bendY;
                }
                else
                {
                    segmentY[i] += bendY;
                }

                temp = segmentX[i] - segmentX[i - 1];
                if (temp < -1)
                {
                    segmentFrame[i] = 4;
                }
                else
                {
                    segmentFrame[i] = 0;
                }
            }
        }

        // A solid cell one cell to the right for positive velocity, otherwise to the left, and 30
        // pixels below the held segment stops the vine.
        int probeOffset = velocity > 0 ? TileMap.cellWidth : -TileMap.cellWidth;
        int probeType = TileMap.readCellType(segmentX[hitIndex] + probeOffset, segmentY[hitIndex] + 30);

        if (Actor.isSolidTile(probeType))
        {
            velocity = 0;
        }
        swing += velocity;
        prevDirection = direction;
        // direction is 1 for a negative swing and -1 otherwise, and it is added to velocity,
        // pulling the swing back toward 0 each frame.
        direction = swing < 0 ? 1 : -1;
        // Each time swing changes sign or reaches 0, velocity loses one unit toward zero, and at
        // zero velocity the vine rests with swing and direction cleared.
        if (prevDirection * direction < 0 || swing == 0)
        {
            if (velocity > 0)
            {
                velocity--;
            }
            else if (velocity < 0)
            {
                velocity++;
            }
            else
            {
                swing = 0;
                direction = 0;
            }

            if (velocity == 0)
            {
                direction = swing = 0;
            }
        }
        velocity += direction;
        if (swing > 50)
        {
            swing = 50;
            velocity = 0;
        }
        else if (swing < -50)
        {
            swing = -50;
            velocity = 0;
        }
    }

    public int temp, deltaX, deltaY, bendX, bendY;
}
