/*
 * Simulates and draws one plane moving along a scrolling, tiled track. When active is set, the
 * Level.easeStep result and steer drive the plane directly; otherwise it keeps under a ceiling
 * from sampleHeight and picks its own lane through targetZoom. One call to update() does the whole
 * step. It changes altitude per state, and altitude is also what advances distance and position.
 * It moves the plane sideways through zoom, re-reads the tiles at two sample points ahead,
 * switches state on tile changes and thresholds, and finally recomputes screen y, trail anchors
 * and wing and tail geometry. draw() only paints those cached values, with 256 world units per
 * pixel and 4096 per tile; setImages must supply the image array before draw paints anything.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tuning lives in switch tables keyed by tile code and animation id. The same tile groups (1..12,
 * 13..24, 25/26/44, 27..37, 38..43) recur in getStep, pickDelay, tileHeight and the transition
 * switches in update, so changing a group in one table usually means changing it in the others.
 */
public class Plane {
    /**
     * Level shared by the planes; it supplies tile codes, column offsets, the random source,
     * scroll position and the lap length in columns (cycle).
     */
    public final Level world;
    /**
     * Finishing delay; stays -1 until startCooldown writes it the first time.
     */
    public int delay = -1;
    /**
     * position and distance grow by altitude*2/3 on each update, so altitude acts as forward speed
     * here; distance is never re-based, while position can jump to another lap copy. leftY and
     * rightY are column offsets at the far and near sample points, and zoom stays within
     * 1024..11520 and is subtracted, as pixels, from every screen y.
     */
    public int position, leftY, rightY, distance, altitude, lastAltitude, zoom;
    /**
     * state selects the physics and transition branches in update and the drawing branch in draw.
     * steer is -1, 0 or 1 and picks both the sideways direction and the wing image.
     * offsetX/offsetY place the 6-pixel marker relative to the sprite.
     */
    public int state, spriteIndex, steer, offsetX, offsetY, spareCounter;
    /**
     * visible is set true by each update and changed only in state 14; locked makes the plane
     * drive the camera through world.scrollTo instead of being placed relative to it.
     */
    public boolean active, visible, locked;
    /**
     * Frame index into the marker strip images[5], whose frames are 6 pixels wide.
     */
    public byte markerOffset;
    public boolean accelerating = false;
    public boolean enabled;
    /**
     * slopeOffset is -90 while a non-active plane brakes under its ceiling, which adds 90 to the
     * drag; altitudeDelta is this update's change of altitude, read by the pitch rules and takeoff
     * tests.
     */
    public int slopeOffset, power, altitudeDelta;
    /**
     * sampleC..sampleJ cache tileHeight values for sampleHeight: C is the current tile, D..G the
     * next four columns in the current lane, H..J columns two to four in the other lane. sampleA
     * and sampleB are world positions 7168 and 1280 past baseOffset; lastRowA/lastRowB hold their
     * tile rows so tileCode runs only when a row boundary is crossed, and -10 forces the first
     * lookup.
     */
    public int drawY, sampleC, maxZoom, frameIndex, subIndex, sampleE, sampleF,
            sampleG, sampleI, sampleJ, sampleA, sampleB,
            lastRowA, lastRowB;
    /**
     * minZoom and maxZoom are the two lane positions a non-active plane can target; cachedHeight
     * is the ceiling from sampleHeight and is -1 until first computed.
     */
    public int minZoom, cachedHeight, sampleD, targetZoom, sampleH;
    /**
     * Subtracted from every tileHeight result, so raising it lowers all ceilings by the same
     * amount.
     */
    public int heightBias;
    /**
     * baseOffset is position + 5632, the origin of every sample point and trail anchor;
     * planeX/planeY are the sprite's screen top-left; tickCounter and phase pace updateSprite;
     * iconX/iconY and bubbleX/bubbleY place the images drawn in states 11/12 and 8/9.
     */
    private int baseOffset, verticalVel, slope, planeX, planeY, animId, tickCounter, phase,
            iconIndex, iconX, iconY, bubbleIndex, bubbleX, bubbleY;
    /**
     * trailX and trailY are the trail's end and start in world units, always
     * getSpriteRow(animId)<<8 apart; pivotY is the offset line followed in states 4 and 5; timer
     * and frame are the shared counters of the animate methods, tickTimer and several state exits.
     */
    private int trailX, trailY, pivotY, timer, frame;
    /**
     * nextFlickerAt is the sample position where the next wing nudge may begin, flickerSpan how
     * far past it the nudge lasts, flickerDir its direction of -1, 0 or 1.
     */
    private int nextFlickerAt, flickerSpan, flickerDir;
    private boolean flickering;
    /**
     * Same schedule as the flicker fields, but for nudges of the tail end.
     */
    private int nextWobbleAt, wobbleSpan, wobbleDir;
    private boolean wobbling;
    /**
     * Endpoints relative to planeX/drawY: wingA-wingB and tailA-tailB are drawn as two lines, and
     * the B ends also anchor the images in drawPlaneParts. dxWing..dyTail are the steps used by
     * moveWing and moveTail; pitch feeds pickAnimation and the crash limits; spanRoll hands the
     * span chosen by pickDelay back to its caller.
     */
    private int wingAx, wingAy, wingBx, wingBy,
            tailAx, tailAy, tailBx, tailBy,
            dxWing, dyWing, dxTail, dyTail,
            pitch, spanRoll;
    /**
     * Images used by draw; null until setImages and again after releaseImages.
     */
    private Image images[] = null;
    public byte tileA, tileB;
    /**
     * Column index and lane of the last sampleHeight computation; -100 and -5 make the first call
     * rebuild every sample unless frameIndex starts at -100 or -99.
     */
    private int cachedZ, cachedSub;

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void releaseImages() {
        images = null;
    }

    /**
     * Returns the plane to its start. A non-active plane waits in state 19 with zero power and a
     * random timer below 20; an active one starts in state 0 with power 80. lastRowA/B at -10
     * force fresh tile lookups on the next update. computeBaseY runs on flat offsets (leftY =
     * rightY = 0), so its y uses offset 0; it also sets animId, which is then overwritten with 21,
     * giving the default trail of 34 rows, 8704 units, unless mirroring maps 21 elsewhere.
     */
    public void reset() {
        planeX = 6;
        state = 19;
        // State 19 ends once timer is 0 or less.
        timer = Level.absValue(this.world.random.nextInt()) % 20;
        baseOffset = position + 5632;
        sampleA = baseOffset + 7168;
        sampleB = baseOffset + 1280;
        tileA = this.world.tileCode(sampleA, zoom);
        tileB = this.world.tileCode(sampleB, zoom);
        altitude = 0;
        lastAltitude = 0;
        steer = 0;
        offsetX = 18;
        offsetY = 0;
        if (active) {
            power = 80;
            state = 0;
        } else {
            power = 0;
        }
        leftY = 0;
        rightY = 0;
        spriteIndex = -1;
        lastRowA = -10;
        lastRowB = -10;
        planeY = computeBaseY();
        animId = 21;
        setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
        trailX = baseOffset + (getSpriteRow(animId) << 8);
        trailY = baseOffset;
    }

    /**
     * Sets only ranges and cache sentinels; position, state, power and the tiles keep Java
     * defaults until reset runs.
     */
    public Plane(final Level world) {
        this.world = world;
        enabled = true;
        zoom = 1024;
        planeX = 6;
        tickCounter = 3;
        maxZoom = 11520;
        minZoom = 1024;
        targetZoom = 0;
        frameIndex = 0;
        subIndex = 0;
        lastRowA = -10;
        lastRowB = -10;
        cachedHeight = -1;
        cachedZ = -100;
        cachedSub = -5;
        sampleH = 0;
        sampleI = 0;
        sampleJ = 0;
        heightBias = 0;
    }

    /**
     * The parameters shadow the fields: the position argument is subtracted from altitude, floored
     * at 0, and the zoom argument is added to this.zoom, clamped to 1024..11520; the position
     * field is untouched. Example: altitude 300 with position 500 gives 0, and zoom 11000 plus
     * 1000 gives 11520.
     */
    public void applyDelta(int position, int zoom) {
        if ((altitude = altitude - position) < 0) {
            altitude = 0;
        }
        if ((this.zoom = this.zoom + zoom) > 11520) {
            this.zoom = 11520;
        } else if (this.zoom < 1024) {
            this.zoom = 1024;
        }
    }

    /**
     * The new state 21 is acted on by the next update, which moves it to 14 or 19.
     */
    public void onHit() {
        crash();
    }

    /**
     * Only the active plane sets the world's shake timer; any plane goes to state 21.
     */
    private void crash() {
        if (active) {
            world.shakeTimer = 20;
        }
        state = 21;
    }

    /**
     * Paints only when visible and planeX is within -90..128, so a sprite partly off the 128-pixel
     * screen still draws, and drawY is never above 22. States 8/9 show a fixed image plus the
     * bubble, 11/12 only the icon from animateMarkerA/B, and all other states the trail, parts,
     * wing and tail lines, body sprite and marker, in that order so later items overlap earlier
     * ones.
     */
    public void draw(Graphics g) {
        if (visible && this.planeX > -90 && this.planeX < 129) {
            drawY = planeY;
            if (drawY < 22) {
                drawY = 22;
            }
            // Reset the clip first, because the marker step at the end narrows it to 6x6 and that
            // clip stays on g after draw returns.
            g.setClip(0, 0, 128, 128);
            switch (state) {
                case 8:
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so every coordinate here is a
                    // top-left corner.
                    g.drawImage(images[13], planeX + 10, drawY + 12, 20);
                    g.drawImage(images[bubbleIndex], bubbleX, bubbleY, 20);
                    break;
                case 9:
                    g.drawImage(images[14], planeX + 26, drawY + 14, 20);
                    g.drawImage(images[bubbleIndex], bubbleX, bubbleY, 20);
                    break;
                case 11:
                    g.drawImage(images[iconIndex], planeX + iconX, drawY + iconY, 20);
                    break;
                case 12:
                    g.drawImage(images[iconIndex], planeX + iconX, drawY + iconY, 20);
                    break;
                default:
                    // Offsets are pivotY minus the current column offsets; drawTrail reads offsetA
                    // only in state 4 and offsetB only in state 5.
                    drawTrail(trailX, trailY, zoom, pivotY - rightY, pivotY - leftY, g);
                    drawPlaneParts(planeX, drawY, g);
                    int ax = planeX, ay = drawY;
                    g.setColor(0x00bbc9d2);
                    g.drawLine(ax + wingAx, ay + wingAy, ax + wingBx, ay + wingBy);
                    g.drawLine(ax + tailAx, ay + tailAy, ax + tailBx, ay + tailBy);
                    g.drawImage(images[animId], planeX, drawY, 20);
                    final int x0 = offsetX + planeX, y0 = offsetY + drawY;
                    // Clipping to 6x6 and shifting the strip left by 6*markerOffset shows one
                    // frame: markerOffset 2 draws the strip 12 pixels left, so its columns 12..17
                    // fill the window.
                    g.setClip(x0, y0, 6, 6);
                    g.drawImage(images[5], x0 - 6 * markerOffset, y0, 20);
                    break;
            }
        }
    }

    /**
     * Draws from world.planeImages anchored on the B endpoints: image 5 at the tail end, the
     * optional spriteIndex image 8 pixels left of and 5 below it, and at the wing end image 6, 7
     * or 5 for steer 1, -1 or anything else.
     */
    private void drawPlaneParts(int x, int y, Graphics g) {
        g.drawImage(world.planeImages[5], x + tailBx - 5, y + tailBy - 5, 20);
        // spriteIndex is -1 after reset and whenever updateSprite picks no image for the current
        // phase.
        if (spriteIndex >= 0) {
            g.drawImage(world.planeImages[spriteIndex], x + tailBx - 5 - 8, y + tailBy - 5 + 5, 20);
        }
        int which, dx, dy;
        // Turning images use an x offset of 4 instead of 5.
        switch (steer) {
            case 1:
                which = 6;
                dx = 4;
                dy = 5;
                break;
            case -1:
                which = 7;
                dx = 4;
                dy = 5;
                break;
            default:
                which = 5;
                dx = 5;
                dy = 5;
                break;
        }
        g.drawImage(world.planeImages[which], x + wingBx - dx, y + wingBy - dy, 20);
    }

    /**
     * Draws the ground line starting at world position y and running x - y units, following the
     * terrain column offsets. x - y is getSpriteRow(animId)<<8, e.g. 34 rows give 8704. In states
     * 4 and 5 the length shrinks by a quarter of the offset and the start shifts by an eighth,
     * e.g. offset 4096 trims 1024 and shifts 512; a negative length is clamped to 0.
     */
    private void drawTrail(int x, int y, int zoom, int offsetA, int offsetB, Graphics g) {
        final int globalZoom = zoom;
        int segmentX = x - y;
        int segmentY = y;
        switch (state) {
            case 4:
                segmentX -= offsetA >> 2;
                segmentY += offsetA >> 3;
                if (segmentX < 0) {
                    segmentX = 0;
                }
                break;
            case 5:
                segmentX -= offsetB >> 2;
                segmentY += offsetB >> 3;
                if (segmentX < 0) {
                    segmentX = 0;
                }
                break;
        }

        // Trails longer than 5120 units (20 pixels) are drawn as a 3-pixel band.
        boolean thickTrail = segmentX > 5120;
        g.setColor(0x0058422c);
        boolean hasMore;
        // Draw the trail one 4096-unit tile at a time
        do {
            // Each pass runs from rel to the tile end, or to rel + segmentX when the trail ends
            // inside the tile. Example: segmentY 5000 and segmentX 8704 give rel 904 and a
            // 12-pixel piece, then a full 16-pixel tile from 8192, then a last 5-pixel piece of
            // 1416 units from 12288.
            final int rel = segmentY % 4096;
            byte tile = world.tileCode(segmentY, globalZoom);
            final int heightA = world.columnOffset(tile, rel);
            int remaining, heightB;
            if (segmentX > 4096 - rel) {
                remaining = 4096;
                hasMore = true;
            } else {
                remaining = rel + segmentX;
                hasMore = false;
            }
            heightB = world.columnOffset(tile, remaining);
            // The subtraction happens before the shift because >> binds looser than -, so this is
            // (segmentY - scrollX) >> 8, moved 16 pixels left.
            final int startX = (segmentY - world.scrollX >> 8) - 16, endX = startX + (remaining - rel >> 8);
            // Screen y counts up from row 119 by the lane (zoom) and the terrain offset, both as
            // pixels.
            final int y0 = 119 - (globalZoom >>> 8) - (heightA >>> 8), y1 = 119 - (globalZoom >>> 8) - (heightB >>> 8);
            // Flat pieces use fillRect with a width of endX - startX + 1 so both end pixels are
            // covered.
            if (y0 == y1) {
                g.fillRect(startX, y0, endX - startX + 1, 1);
                if (thickTrail) {
                    g.fillRect(startX, y0 - 1, endX - startX + 1, 1);
                    g.fillRect(startX, y0 + 1, endX - startX + 1, 1);
                }
            } else {
                g.drawLine(startX, y0, endX, y1);
                if (thickTrail) {
                    g.drawLine(startX, y0 - 1, endX, y1 - 1);
                    g.drawLine(startX, y0 + 1, endX, y1 + 1);
                }
            }
            // Step to the next tile boundary; after the first pass rel is 0, so later passes
            // advance a whole 4096.
            segmentX -= 4096 - rel;
            segmentY += 4096 - rel;
        } while (hasMore);
    }

    /**
     * One simulation step in five phases whose order matters: the per-state altitude and pitch
     * change, read against tiles from the previous call; sideways motion in state 0; advancing
     * distance and position, with lap relocation for unlocked planes; re-sampling tiles and
     * offsets at the new position, then transitions comparing old tiles (tA, tB) with new ones;
     * and finally, for non-active planes, a ceiling refresh followed by screen y, trail anchors
     * and geometry for the resulting state.
     */
    public void update() {
        final int oldPos = position, oldLeft = leftY, oldRight = rightY, oldAlt = altitude, oldState;
        oldState = state;
        // Only state 14 changes visibility later in this call.
        visible = true;
        switch (state) {
            case 0: {
                int s1 = baseOffset + 7168;
                if (s1 != sampleA) {
                    tileA = world.tileCode(sampleA, zoom);
                    sampleA = s1;
                }
                s1 = baseOffset + 1280;
                if (s1 != sampleB) {
                    tileB = world.tileCode(sampleB, zoom);
                    sampleB = s1;
                }
                // Positive when rightY exceeds leftY, in 64-unit steps: leftY 1000 and rightY 1640
                // give -(15 - 25) = 10.
                slope = -((leftY >>> 6) - (rightY >>> 6));
                // Drag is getStep summed over both sample tiles; altitude 1500 over two tiles in
                // 1..12 gives 115 + 115 = 230.
                final int ground = getStep(tileA, altitude) + getStep(tileB, altitude);
                int upward;
                final int quarter = power >> 8,
                        eighth = power >> 2;
                upward = Level.easeStep(altitude, 2000, power, quarter, eighth, 0) + slope;
                if (active) {
                    altitude = altitude + upward;
                } else {
                    // A non-active plane is held under cachedHeight. If the step would take it
                    // over, it brakes (slopeOffset -90, only slope added) when it is already more
                    // than 90 above the ceiling after drag; otherwise it is set to cachedHeight -
                    // ground so the drag below leaves it one more ground lower. Example: altitude
                    // 1500, ground 230, ceiling 1980 and a step over 710 give 1750, then 1520
                    // after drag.
                    slopeOffset = 0;
                    if (altitude + upward - ground > cachedHeight) {
                        if (altitude - ground - 90 > cachedHeight) {
                            slopeOffset = -90;
                            altitude = altitude + slope;
                        } else {
                            altitude = altitude + (cachedHeight - (altitude + ground));
                        }
                    } else {
                        altitude = altitude + upward;
                    }
                }
                // Drag pulls toward zero without crossing it: negative values gain ground -
                // slopeOffset and stop at 0, positive values lose it and stop at 0.
                if (altitude < 0) {
                    altitude = altitude + ground - slopeOffset;
                    if (altitude > 0) {
                        altitude = 0;
                    }
                } else {
                    if (altitude > 0) {
                        altitude = altitude - (ground - slopeOffset);
                    }
                    if (altitude < 0) {
                        altitude = 0;
                    }
                }
                // Final range is -100..2000.
                if (altitude > 2000) {
                    altitude = 2000;
                }
                if (altitude < -100) {
                    altitude = -100;
                }
                // altitudeDelta is read by the takeoff tests in the state 0 transitions below.
                altitudeDelta = altitude - oldAlt;
                lastAltitude = altitude;
                break;
            }
            case 2:
            case 3:
            case 6:
            case 7:
            case 10: {
                // States 6, 7 and 10 add 8192 before the usual adjustment; from pitch 0 with the
                // -512 rule that is 7680 and then 15360, past the 14400 crash limit on the second
                // update.
                if (state == 6 || state == 7 || state == 10) {
                    pitch = pitch + 8192;
                }
                // In these states sampleA is parked 2304 past baseOffset and tileB is looked up
                // again only when the near sample enters a new 4096 row.
                sampleA = baseOffset + 1280 + 1024;
                int s1 = baseOffset + 1280;
                sampleB = s1;
                int row = s1 / 4096;
                if (row != lastRowB) {
                    tileB = world.tileCode(sampleB, zoom);
                    lastRowB = row;
                }
                // Slope uses 512-unit steps here, eight times weaker than in state 0.
                slope = -((leftY >>> 9) - (rightY >>> 9));
                // Only the near tile contributes drag in these states.
                final int groundB = getStep(tileB, altitude);
                int upward;
                final int quarter = power >> 8,
                        eighth = power >> 2;
                upward = Level.easeStep(altitude, 2000, power, quarter, eighth, 0) + slope;
                if (active) {
                    altitude = altitude + upward;
                } else {
                    slopeOffset = 0;
                    if (altitude + upward - groundB > cachedHeight) {
                        if (altitude - groundB - 90 > cachedHeight) {
                            slopeOffset = -90;
                            altitude = altitude + slope;
                        } else {
                            altitude = altitude + (cachedHeight - (altitude + groundB));
                        }
                    } else {
                        altitude = altitude + upward;
                    }
                }
                if (altitude < 0) {
                    altitude = altitude + groundB - slopeOffset;
                    if (altitude > 0) {
                        altitude = 0;
                    }
                } else {
                    if (altitude > 0) {
                        altitude = altitude - (groundB - slopeOffset);
                    }
                    if (altitude < 0) {
                        altitude = 0;
                    }
                }
                if (altitude > 2000) {
                    altitude = 2000;
                } else if (altitude < -100) {
                    altitude = -100;
                }
                altitudeDelta = altitude - oldAlt;
                // State 3 keeps its pitch. Otherwise pitch gains 256 while accelerating above
                // altitude 500 with altitudeDelta over -30, added only while pitch is below 8640;
                // else it drops 512 when altitudeDelta is under 70 and gains 256 when it is 70 or
                // more.
                if (state != 3) {
                    if (accelerating && altitude > 500 && altitudeDelta > -30) {
                        if (pitch < 8640) {
                            pitch = pitch + 256;
                        }
                    } else if (altitudeDelta < 70) {
                        pitch = pitch - 512;
                    } else {
                        pitch = pitch + 256;
                    }
                }
                lastAltitude = altitude;
                break;
            }
            case 4:
            case 5:
                // verticalVel loses 90 per update and moves pivotY in the positioning switch
                // below; altitude loses 10, floored at 0.
                verticalVel = verticalVel + -90;
                altitude = altitude + -10;
                if (altitude < 0) {
                    altitude = 0;
                }
                lastAltitude = altitude;
                break;
            case 8:
            case 9:
            case 11:
                // These states hold altitude, verticalVel and pitch at 0, so distance and position
                // stop advancing.
                altitude = 0;
                verticalVel = 0;
                pitch = 0;
                break;
            case 12:
                altitude = 0;
                verticalVel = 0;
                pitch = 0;
                break;
            case 13:
            case 15:
            case 16:
                // Pitch falls 8192 per update; from 0 it is -16384 on the second update, past the
                // -14400 limit tested below.
                pitch = pitch - 8192;
                altitude = 0;
                verticalVel = 0;
                break;
            case 14:
                altitude = 0;
                verticalVel = 0;
                pitch = 0;
                break;
            case 19:
                altitude = 0;
                verticalVel = 0;
                pitch = 0;
                break;
            case 20:
                altitude = 0;
                verticalVel = 0;
                pitch = 0;
                break;
        }
        // Sideways motion happens only in state 0 and scales with altitude, so a plane at altitude
        // 0 cannot change lane. An active plane moves 128*altitude>>9 per update (250 at altitude
        // 1000) in the steer direction; hitting a bound clamps zoom and clears steer.
        if (state == 0) {
            if (active) {
                switch (steer) {
                    case -1:
                        zoom = zoom - (128 * altitude >> 9);
                        if (zoom < 1024) {
                            zoom = 1024;
                            steer = 0;
                        }
                        break;
                    case 1:
                        zoom = zoom + (128 * altitude >> 9);
                        if (zoom > 11520) {
                            zoom = 11520;
                            steer = 0;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // A non-active plane moves toward targetZoom by 128*altitude>>8 (500 at altitude
                // 1000), snapping onto it and clearing steer when closer than one step; steer
                // records the direction for the wing image.
                int delta = zoom - targetZoom;
                if (Level.absValue(delta) < 128 * altitude >> 8) {
                    zoom = targetZoom;
                    steer = 0;
                } else if (delta < 0) {
                    zoom = zoom + (128 * altitude >> 8);
                    if (zoom > 11520) {
                        zoom = 11520;
                    }
                    steer = 1;
                } else {
                    zoom = zoom - (128 * altitude >> 8);
                    if (zoom < 1024) {
                        zoom = 1024;
                    }
                    steer = -1;
                }
            }
        }
        // Integer division truncates toward zero: altitude 1000 adds 666, altitude -100 subtracts
        // 66.
        distance = distance + altitude * 2 / 3;
        if (locked) {
            position = position + altitude * 2 / 3;
        } else {
            // One lap in world units: cycle columns of 16 pixels of 256 units each.
            final int halfCycle = world.cycle * 16 * 256;
            // Too far from the camera: move to the lap copy closest to the view
            if (Level.absValue(position - world.scrollX) > halfCycle * 2 / 3) {
                // Works in pixels: newPosition is the view plus 22 pixels, cycleA a lap in pixels,
                // zoneA the lap holding the view, zoneB the plane's offset within a lap. The
                // nearest copy among laps zoneA-1, zoneA and zoneA+1 wins, and position is rebuilt
                // from that lap and distance. Example: cycle 10, scrollX 81920, distance 10000
                // give newPosition 342, zoneA 2, zoneB 61, gaps 121, 39 and 199, so position
                // becomes 2*40960 + 10000 = 91920.
                int newPosition = world.scrollX + 5632 >> 8;
                int cycleA = world.cycle * 16, cycleB = halfCycle;
                final int zoneA = newPosition / cycleA,
                        zoneB = (distance + 5632) % cycleB >> 8;
                final int candA = Level.absValue(newPosition - ((zoneA - 1) * cycleA + zoneB)),
                        candB = Level.absValue(newPosition - (zoneA * cycleA + zoneB)),
                        candC = Level.absValue(newPosition - ((zoneA + 1) * cycleA + zoneB));
                int bestZone, bestCandidate;
                if (candA < candB && candA < candC) {
                    bestZone = zoneA - 1;
                    bestCandidate = candA;
                } else if (candB < candC && candB < candA) {
                    bestZone = zoneA;
                    bestCandidate = candB;
                } else {
                    bestZone = zoneA + 1;
                    bestCandidate = candC;
                }
                position = bestZone * cycleB + distance % cycleB;
            } else {
                position = position + altitude * 2 / 3;
            }
        }
        // A locked plane moves the camera, which is why it is drawn at the fixed planeX of 6.
        if (locked) {
            world.scrollTo(position);
        }
        baseOffset = position + 5632;
        if (locked) {
            planeX = 6;
        } else {
            // Other planes sit at their pixel distance from the camera: 2560 units ahead gives
            // planeX 16.
            planeX = 6 + (position - this.world.scrollX >> 8);
        }

        int leftProfile, rightProfile;
        // Sample points 28 and 5 pixels past baseOffset; leftProfile and rightProfile are their
        // offsets inside the current 4096-unit tile, used to tell which half of a tile a sample is
        // on.
        sampleA = baseOffset + 7168;
        sampleB = baseOffset + 1280;
        leftProfile = sampleA % 4096;
        rightProfile = sampleB % 4096;
        // tA and tB keep the tiles from before this move so the transitions can react to entering
        // a tile code from a particular previous one.
        byte tA = this.tileA, tB = this.tileB;
        int ti = sampleA / 4096;
        if (ti != lastRowA) {
            this.tileA = world.tileCode(sampleA, zoom);
            lastRowA = ti;
        }
        ti = sampleB / 4096;
        if (ti != lastRowB) {
            this.tileB = world.tileCode(sampleB, zoom);
            lastRowB = ti;
        }
        // Column offsets at both samples; the transitions and drawing later in this call use these
        // new values.
        this.leftY = world.columnOffset(this.tileA, leftProfile);
        this.rightY = world.columnOffset(this.tileB, rightProfile);
        // Several branches can assign state in one pass, and the last assignment stands for the
        // rest of this call.
        switch (state) {
            case 2:
                // Reaching tile 27 past its midpoint enters state 4 with verticalVel at half the
                // altitude and pitch 5760; before the midpoint only altitude above 1400 matters.
                switch (tileB) {
                    case 27:
                        if (rightProfile > 2048) {
                            pivotY = rightY;
                            verticalVel = altitude >> 1;
                            state = 4;
                            pitch = 5760;
                        } else {
                            if (altitude > 1400) {
                                crash();
                            }
                        }
                        break;
                }
                // Leaving tile 28 or 33 onto 29, 34, 36 or 37 also enters state 4; leaving 30 onto
                // 31 or 37 does so only above altitude 1000, with the full altitude as verticalVel
                // and pitch 11520.
                switch (tB) {
                    case 28:
                    case 33:
                        if (tileB == 29
                                || tileB == 34
                                || tileB == 37
                                || tileB == 36) {
                            pivotY = rightY;
                            verticalVel = altitude >> 1;
                            state = 4;
                            pitch = 5760;
                        }
                        break;
                    case 30:
                        if (tileB == 31
                                || tileB == 37) {
                            if (altitude > 1000) {
                                pivotY = rightY;
                                verticalVel = altitude;
                                state = 4;
                                pitch = 11520;
                            }
                        }
                        break;
                }
                // Pitch only falls here through the -512 rule in the first switch; at 0 or below
                // state 2 ends.
                if (pitch <= 0) {
                    state = 0;
                } else if (pitch > 14400) {
                    crash();
                }
                break;
            case 3:
                // Reaching tile 29, 34 or 31 at the near sample enters state 5 with zero
                // verticalVel and pitch, keeping the current rightY as pivotY.
                switch (tileB) {
                    case 29:
                    case 34:
                        pivotY = rightY;
                        verticalVel = 0;
                        state = 5;
                        pitch = 0;
                        break;
                    case 31:
                        pivotY = rightY;
                        verticalVel = 0;
                        state = 5;
                        pitch = 0;
                        break;
                }
                break;
            case 4:
                // Once the near sample's offset rises above pivotY while the far one is still at
                // or below it, the near tile decides: 29 crashes above altitude 600, 33 and 34
                // above 800, otherwise state 2; any other tile gives state 0. When the far sample
                // also rises above pivotY the plane returns to state 0.
                if (rightY > pivotY && leftY <= pivotY) {
                    switch (tileB) {
                        case 29:
                            if (altitude > 600) {
                                crash();
                            } else {
                                state = 2;
                            }
                            break;
                        case 33:
                        case 34:
                            if (altitude > 800) {
                                crash();
                            } else {
                                state = 2;
                            }
                            break;
                        default:
                            state = 0;
                            break;
                    }
                }
                if (leftY > pivotY) {
                    state = 0;
                }
                break;
            case 5:
                // State 5 ends as soon as either sample's offset exceeds pivotY.
                if (leftY > pivotY) {
                    state = 0;
                }
                if (rightY > pivotY) {
                    state = 0;
                }
                break;
            case 0:
                // Keyed on the far tile: tiles 1..24 crash above altitude 1000 only in animations
                // 3, 4 and 23; 25/26 and 38..44 enter state 2 at pitch 2880 when the near tile is
                // 25, 26 or 44 and altitudeDelta exceeds 70 or accelerating is set; 27 enters
                // state 2 past its midpoint above 800 or crashes before it above 1500; 29, 31 and
                // 34 enter state 3 when reached from 36, 37 and 37, above 800, 1000 and 800.
                switch (tileA) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        if (altitude > 1000) {
                            switch (animId) {
                                case 3:
                                case 4:
                                case 23:
                                    crash();
                                    break;
                            }
                        }
                        break;
                    case 25:
                    case 26:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        if (tileB == 25
                                || tileB == 26
                                || tileB == 44) {
                            if (altitudeDelta > 70 || accelerating) {
                                state = 2;
                                pitch = 2880;
                            }
                        }
                        break;
                    case 27:
                        if (leftProfile > 2048) {
                            if (altitude > 800) {
                                state = 2;
                                pitch = 5760;
                            }
                        } else {
                            if (altitude > 1500) {
                                crash();
                            }
                        }
                        break;
                    case 29:
                        if (tA == 36) {
                            if (altitude > 800) {
                                pitch = 0;
                                state = 3;
                            }
                        }
                        break;
                    case 31:
                        if (tA == 37) {
                            if (altitude > 1000) {
                                state = 3;
                                pitch = 0;
                            }
                        }
                        break;
                    case 34:
                        if (tA == 37) {
                            if (altitude > 800) {
                                state = 3;
                                pitch = 0;
                            }
                        }
                        break;
                    case 36:
                        if (tileB == 36) {
                            if (altitudeDelta > 70 || accelerating) {
                                state = 2;
                                pitch = 2880;
                            }
                        }
                        break;
                    case 37:
                        if (tileB == 37) {
                            if (altitudeDelta > 70 || accelerating) {
                                state = 2;
                                pitch = 2880;
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Keyed on the far sample's previous tile: from an ordinary tile (1..26, 38..44)
                // onto 28 or 32 crashes above 1500 and onto 30 above 1300, one above the
                // tileHeight values 1499 and 1299; from 28 or 33 onto 29, 34, 36 or 37 above 800
                // gives state 2 at pitch 5760; from 30 onto 31 or 37 above 1000 gives pitch 11520.
                switch (tA) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 38:
                    case 39:
                    case 40:
                    case 41:
                    case 42:
                    case 43:
                    case 44:
                        switch (tileA) {
                            case 28:
                            case 32:
                                if (altitude > 1500) {
                                    crash();
                                }
                                break;
                            case 30:
                                if (altitude > 1300) {
                                    crash();
                                }
                                break;
                        }
                        break;
                    case 28:
                    case 33:
                        if (tileA == 29
                                || tileA == 34
                                || tileA == 37
                                || tileA == 36) {
                            if (altitude > 800) {
                                state = 2;
                                pitch = 5760;
                            }
                        }
                        break;
                    case 30:
                        if (tileA == 31
                                || tileA == 37) {
                            if (altitude > 1000) {
                                state = 2;
                                pitch = 11520;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 7:
            case 10:

                // timer and frame at -1 make the animateMarkerA call advance at once to frame 0,
                // icon 5, with timer back at 1.
                if (pitch > 14400) {
                    crash();
                    timer = -1;
                    frame = -1;
                    animateMarkerA();
                }
                break;
            case 14:
                // update never advances frame; the public timer methods such as tickTimer do, and
                // state 14 ends once frame passes 4.
                if (frame > 4) {
                    state = 0;
                }
                break;
            case 21:
                // After a crash the active plane goes to state 14 with timer 10 and frame 0; a
                // non-active one waits in state 19 with a random timer below 40.
                if (active) {
                    state = 14;
                    timer = 10;
                    frame = 0;
                } else {
                    state = 19;
                    timer = Level.absValue(this.world.random.nextInt()) % 40;
                }
                break;
            case 8:
                // States 8 and 9 end once frame passes 6, with the same split as state 21.
                if (6 < frame) {
                    if (active) {
                        state = 14;
                        timer = 10;
                        frame = 0;
                    } else {
                        state = 19;
                        timer = Level.absValue(this.world.random.nextInt()) % 40;
                    }
                }
                break;
            case 9:
                if (6 < frame) {
                    if (active) {
                        state = 14;
                        timer = 10;
                        frame = 0;
                    } else {
                        state = 19;
                        timer = Level.absValue(this.world.random.nextInt()) % 40;
                    }
                }
                break;
            case 11:
                if (4 < frame) {
                    // Looks 65 pixels (16640 units) past baseOffset: an ordinary tile there leads
                    // to state 8 and its bubble, with timer and frame at -1 so animateBubbleA
                    // produces frame 0 at once; any other tile gives the usual recovery split.
                    int s1 = baseOffset + 16640;
                    switch (this.world.tileCode(s1, zoom)) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            state = 8;
                            timer = -1;
                            frame = -1;
                            animateBubbleA();
                            break;
                        default:
                            if (active) {
                                state = 14;
                                timer = 10;
                                frame = 0;
                            } else {
                                state = 19;
                                timer = Level.absValue(this.world.random.nextInt()) % 40;
                            }
                            break;
                    }
                }
                break;
            case 12:
                if (4 < frame) {
                    // Same as state 11, but leading to state 9 and animateBubbleB.
                    int s1 = baseOffset + 16640;
                    switch (this.world.tileCode(s1, zoom)) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                            state = 9;
                            timer = -1;
                            frame = -1;
                            animateBubbleB();
                            break;
                        default:
                            if (active) {
                                state = 14;
                                timer = 10;
                                frame = 0;
                            } else {
                                state = 19;
                                timer = Level.absValue(this.world.random.nextInt()) % 40;
                            }
                            break;
                    }
                }
                break;

            case 19:

                // update does not count this timer down; decrementTimer and the other timer
                // methods do.
                if (timer <= 0) {
                    state = 0;
                }
                break;
            case 13:
            case 16:
                // Mirror of the state 6 crash for negative pitch, using animateMarkerB.
                if (pitch < -14400) {
                    crash();
                    timer = -1;
                    frame = -1;
                    animateMarkerB();
                }
                break;
            case 15:
                // State 15 always crashes on its first update.
                crash();
                break;
            default:
                break;
        }
        // Non-active planes in states 0, 2 and 3 refresh cachedHeight after moving, so the next
        // limit uses tiles at the new position.
        if (!active) {
            switch (state) {
                case 0:
                case 2:
                case 3:
                    refreshCeiling();
                    break;
            }
        }
        // States 0, 19 and 20 take animation and y from computeBaseY, which must run before the
        // animId checks: a level animation (0) is shown as 21 when altitude is 0, or as 20 or 19
        // while steer is -1 or 1.
        switch (state) {
            case 19:
            case 20:
            case 0:
                planeY = computeBaseY();
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                if (altitude == 0 && animId == 0) {
                    animId = 21;
                } else if (animId == 0 && steer != 0) {
                    switch (steer) {
                        case -1:
                            animId = 20;
                            break;
                        case 1:
                            animId = 19;
                            break;
                    }
                }
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
            case 14:
                // Blinks: shown only on even frames.
                visible = (frame & 1) == 0;
                planeY = computeBaseY();
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                if (altitude == 0 && animId == 0) {
                    animId = 21;
                } else if (animId == 0 && steer != 0) {
                    switch (steer) {
                        case -1:
                            animId = 20;
                            break;
                        case 1:
                            animId = 19;
                            break;
                    }
                }
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
            case 2:
                // Airborne states take the animation from pitch and hang the sprite from the near
                // sample's offset instead of the averaged one.
                animId = pickAnimation(pitch);
                // getHorizontalOffset returns the negated table value, so animation 1 lifts the
                // sprite 5 pixels.
                planeY = 89 - (zoom >>> 8) - (rightY >>> 8) + getHorizontalOffset(animId);
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
            case 3:
            case 16:
                animId = pickAnimation(pitch);
                // No tilt offset in states 3 and 16.
                planeY = 89 - (zoom >>> 8) - (rightY >>> 8) + 0;
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
            case 4:
                animId = pickAnimation(pitch);
                // pivotY moves by two thirds of verticalVel, e.g. 410 adds 273; dropping below 0
                // clamps it and returns to state 0, while the rest of this branch still positions
                // the sprite as state 4.
                pivotY = pivotY + verticalVel * 2 / 3;
                if (pivotY < 0) {
                    pivotY = 0;
                    state = 0;
                }
                // Half the vertical table offset with integer division, so animation 4's 7 becomes
                // 3.
                planeY = 89 - (zoom >>> 8) - (pivotY >>> 8) + getVerticalOffset(animId) / 2;
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
            case 5:
                animId = pickAnimation(pitch);
                pivotY = pivotY + verticalVel * 2 / 3;
                if (pivotY < 0) {
                    pivotY = 0;
                    state = 0;
                }
                planeY = 89 - (zoom >>> 8) - (pivotY >>> 8) + getVerticalOffset(animId) / 2;
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
            case 6:
            case 7:
            case 10:
                animId = pickAnimation(pitch);
                planeY = 89 - (zoom >>> 8) - (rightY >>> 8) + getHorizontalOffset(animId);
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;

            case 13:
            case 15:
                animId = pickAnimation(pitch);
                // States 13 and 15 hang from the far sample's offset with no extra offset.
                planeY = 89 - (zoom >>> 8) - (leftY >>> 8) + 0;
                trailX = baseOffset + (getSpriteRow(animId) << 8);
                trailY = baseOffset;
                setAnimation(animId, state, tileA, tileB, sampleA, sampleB);
                break;
        }
    }

    /**
     * Loads the base wing and tail endpoints and step sizes for anim, after world.mirror when the
     * world is mirrored, then applies the state's nudges. The listed ids rewrite every endpoint,
     * so a nudge sits one step from the base instead of adding up across calls; unlisted ids keep
     * the previous endpoints. Only ids 0..4 set the marker offsets. The state, tile and sample
     * parameters shadow the fields and update passes the field values.
     */
    private void setAnimation(int anim, int state, byte tileA, byte tileB, int sampleA, int sampleB) {
        if (world.mirrored) {
            anim = world.mirror(anim);
        }
        switch (anim) {
            case 0:
                this.wingAx = 27;
                this.wingAy = 18;
                this.tailAx = 12;
                this.tailAy = 22;
                this.wingBx = 28;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 24;
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                offsetX = 18;
                offsetY = 0;
                break;
            case 1:
                this.wingAx = 23;
                this.wingAy = 15;
                this.tailAx = 8;
                this.tailAy = 25;
                this.wingBx = 26;
                this.wingBy = 21;
                this.tailBx = 6;
                this.tailBy = 29;
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                offsetX = 12;
                offsetY = 0;
                break;
            case 2:
                this.wingAx = 22;
                this.wingAy = 11;
                this.tailAx = 12;
                this.tailAy = 24;
                this.wingBx = 26;
                this.wingBy = 16;
                this.tailBx = 9;
                this.tailBy = 30;
                dxWing = 1;
                dyWing = 1;
                dxTail = 1;
                dyTail = 1;
                offsetX = 7;
                offsetY = 0;
                break;
            case 3:
                this.wingAx = 28;
                this.wingAy = 17;
                this.tailAx = 9;
                this.tailAy = 15;
                this.wingBx = 25;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 16;
                dxWing = 0;
                dyWing = -1;
                dxTail = 0;
                dyTail = -1;
                offsetX = 24;
                offsetY = 0;
                break;
            case 4:
                this.wingAx = 27;
                this.wingAy = 19;
                this.tailAx = 11;
                this.tailAy = 12;
                this.wingBx = 22;
                this.wingBy = 25;
                this.tailBx = 5;
                this.tailBy = 10;
                dxWing = -1;
                dyWing = -1;
                dxTail = -1;
                dyTail = -1;
                offsetX = 27;
                offsetY = 0;
                break;
            case 19:
                this.wingAx = 27;
                this.wingAy = 18;
                this.tailAx = 12;
                this.tailAy = 22;
                this.wingBx = 28;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 24;
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                break;
            case 20:
                this.wingAx = 27;
                this.wingAy = 18;
                this.tailAx = 12;
                this.tailAy = 22;
                this.wingBx = 28;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 24;
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                break;
            case 21:
                this.wingAx = 27;
                this.wingAy = 18;
                this.tailAx = 12;
                this.tailAy = 22;
                this.wingBx = 28;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 24;
                dxWing = 0;
                dyWing = 0;
                dxTail = 0;
                dyTail = 0;
                break;
            case 22:
                this.wingAx = 35;
                this.wingAy = 22;
                this.tailAx = 18;
                this.tailAy = 28;
                this.wingBx = 28;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 24;
                dxWing = 0;
                dyWing = -1;
                dxTail = 0;
                dyTail = -1;
                break;
            case 23:
                this.wingAx = 28;
                this.wingAy = 17;
                this.tailAx = 9;
                this.tailAy = 16;
                this.wingBx = 25;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 16;
                dxWing = -1;
                dyWing = -1;
                dxTail = -1;
                dyTail = -1;
                break;
            case 24:
                this.wingAx = 27;
                this.wingAy = 18;
                this.tailAx = 12;
                this.tailAy = 22;
                this.wingBx = 28;
                this.wingBy = 24;
                this.tailBx = 5;
                this.tailBy = 24;
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                break;
            case 25:
                this.wingAx = 23;
                this.wingAy = 15;
                this.tailAx = 8;
                this.tailAy = 25;
                this.wingBx = 26;
                this.wingBy = 21;
                this.tailBx = 6;
                this.tailBy = 29;
                dxWing = 1;
                dyWing = 1;
                dxTail = 1;
                dyTail = 1;
                break;
        }
        // State 0 may nudge both ends through flicker and wobble; state 1 nudges the wing by
        // flicker and always steps the tail; states 2 and 3 force straight-down steps, step the
        // wing down 1 pixel and let wobble move the tail; states 4 and 5 step both ends.
        switch (state) {
            case 0:
                updateFlicker(tileA, sampleA);
                updateWobble(tileB, sampleB);
                break;
            case 1:
                updateFlicker(tileA, sampleA);
                moveTail(1);
                break;
            case 2:
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                updateWobble(tileB, sampleB);
                moveWing(1);
                break;
            case 3:
                dxWing = 0;
                dyWing = 1;
                dxTail = 0;
                dyTail = 1;
                updateWobble(tileB, sampleB);
                moveWing(1);
                break;
            case 4:
                moveWing(1);
                moveTail(1);
                break;
            case 5:
                moveWing(1);
                moveTail(1);
                break;
        }
    }

    /**
     * The argument is a direction, not the steer field: positive adds the tail steps, negative
     * subtracts them, 0 leaves the tail end alone.
     */
    private void moveTail(final int steer) {
        if (steer == 0) {
            return;
        }
        if (steer < 0) {
            tailBx = tailBx - dxTail;
            tailBy = tailBy - dyTail;
        } else {
            tailBx = tailBx + dxTail;
            tailBy = tailBy + dyTail;
        }
    }

    /**
     * Same as moveTail, for the wing B end.
     */
    private void moveWing(final int steer) {
        if (steer == 0) {
            return;
        }
        if (steer < 0) {
            wingBx = wingBx - dxWing;
            wingBy = wingBy - dyWing;
        } else {
            wingBx = wingBx + dxWing;
            wingBy = wingBy + dyWing;
        }
    }

    /**
     * Timing is by sample position, not call count. Once sample passes nextWobbleAt a direction of
     * -1, 0 or 1 is rolled and the tail is nudged on each call until sample passes nextWobbleAt +
     * wobbleSpan; then the next start is set pickDelay ahead and the span read from spanRoll,
     * which pickDelay must set first. With both fields 0 at first, the first call with a positive
     * sample rolls, nudges and reschedules at once.
     */
    private void updateWobble(byte tile, int sample) {
        if (!wobbling && nextWobbleAt < sample) {
            wobbleDir = Level.absValue(world.random.nextInt() % 3) - 1;
            wobbling = true;
        }
        if (wobbling) {
            moveTail(wobbleDir);
        }
        if (nextWobbleAt + wobbleSpan < sample) {
            nextWobbleAt = sample + pickDelay(tile);
            wobbleSpan = spanRoll;
            wobbling = false;
        }
    }

    /**
     * Same schedule as updateWobble, driving the wing end through its own fields.
     */
    private void updateFlicker(byte tile, int sample) {
        if (!flickering && nextFlickerAt < sample) {
            flickerDir = Level.absValue(world.random.nextInt() % 3) - 1;
            flickering = true;
        }
        if (flickering) {
            moveWing(flickerDir);
        }
        if (nextFlickerAt + flickerSpan < sample) {
            nextFlickerAt = sample + pickDelay(tile);
            flickerSpan = spanRoll;
            flickering = false;
        }
    }

    /**
     * Per-animation pixel offset, applied at half strength in states 4 and 5; unlisted ids give 0.
     * The values equal the nextOffset that computeBaseY uses for the same animations.
     */
    private int getVerticalOffset(int anim) {
        if (world.mirrored) {
            anim = world.mirror(anim);
        }
        int result = 0;
        switch (anim) {
            case 0:
                result = 0;
                break;
            case 1:
                result = -1;
                break;
            case 2:
                result = 1;
                break;
            case 3:
                result = 4;
                break;
            case 4:
                result = 7;
                break;
            case 22:
                result = 0;
                break;
            case 23:
                result = 4;
                break;
            case 24:
                result = 0;
                break;
            case 25:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * Offset for states 2, 6, 7 and 10, returned negated: animations 1, 2 and 25 move the sprite
     * up, and 3, 4 and 23 move it down, e.g. animation 4 gives +14.
     */
    private int getHorizontalOffset(int anim) {
        if (world.mirrored) {
            anim = world.mirror(anim);
        }
        int result = 0;
        switch (anim) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 5;
                break;
            case 2:
                result = 6;
                break;
            case 3:
                result = -8;
                break;
            case 4:
                result = -14;
                break;
            case 22:
                result = 0;
                break;
            case 23:
                result = -8;
                break;
            case 24:
                result = 0;
                break;
            case 25:
                result = 5;
                break;
        }
        return -result;
    }

    /**
     * Trail length in pixels for an animation, after mirroring; callers shift it by 8 into world
     * units, so 34 becomes 8704. Unlisted ids fall to 34.
     */
    private int getSpriteRow(int anim) {
        if (world.mirrored) {
            anim = world.mirror(anim);
        }
        int result = 0;
        switch (anim) {
            case 0:
                result = 34;
                break;
            case 1:
                result = 32;
                break;
            case 2:
                result = 32;
                break;
            case 3:
                result = 35;
                break;
            case 4:
                result = 35;
                break;
            case 22:
                result = 34;
                break;
            case 23:
                result = 35;
                break;
            case 24:
                result = 34;
                break;
            case 25:
                result = 32;
                break;
            default:
                result = 34;
                break;
        }
        return result;
    }

    /**
     * Buckets pitch after scaling by 100/256. Scaled magnitudes under 563 give 0; bands up to
     * 1687, 2812, 3938 and 5625 give 22, 3, 23, 4 for negative pitch and 24, 1, 25, 2 for
     * positive. Example: pitch 2880 scales to 1125, animation 24; 5760 gives 2250, animation 1;
     * 11520 gives 4500, animation 2. At a scaled 5625 or beyond, i.e. pitch ±14400 or more, no
     * branch matches and 0 is returned.
     */
    private int pickAnimation(int pitch) {
        int result = 0;
        int scaled = pitch * 100 >> 8;
        if (pitch < 0 && scaled > -563) {
            result = 0;
        } else if (pitch < 0 && scaled > -1687) {
            result = 22;
        } else if (pitch < 0 && scaled > -2812) {
            result = 3;
        } else if (pitch < 0 && scaled > -3938) {
            result = 23;
        } else if (pitch < 0 && scaled > -5625) {
            result = 4;
        } else if (pitch >= 0 && scaled < 563) {
            result = 0;
        } else if (pitch > 0 && scaled < 1687) {
            result = 24;
        } else if (pitch > 0 && scaled < 2812) {
            result = 1;
        } else if (pitch > 0 && scaled < 3938) {
            result = 25;
        } else if (pitch > 0 && scaled < 5625) {
            result = 2;
        }
        return result;
    }

    /**
     * Truncating division maps raw 0..limit onto 0..levels-1: with limit 2000 and 4 levels, 500
     * gives 0, 1000 gives 1, 1500 gives 2, 2000 gives 3, and -100 gives 0.
     */
    private int scaleValue(int raw, int limit, int levels) {
        return raw * levels / (limit + 1);
    }

    /**
     * Returns the lowest tileHeight over the plane's current tile and the next three columns of
     * its lane, the ceiling a non-active plane keeps under. Column and lane are read from
     * frameIndex and subIndex after world.tileAt gets this plane. For an unchanged column and lane
     * it returns cachedHeight, which changes only when refreshCeiling stores it. One column
     * forward or a lane switch reuses the cached samples and reads only the new ones; any other
     * jump rebuilds them all.
     */
    public int sampleHeight(int x, int zoom) {
        byte terrain = world.tileAt(x - 6400, zoom, this);
        int base, half;
        base = frameIndex;
        half = subIndex;
        if (cachedZ == base && cachedSub == half) {
            return cachedHeight;
        }
        if ((cachedZ + 1) == base) {
            // Advanced by one column: shift the cached samples
            cachedZ = base;
            // Column indices wrap at world.cycle: cycle 10 and base 8 give b0..b3 = 9, 0, 1, 2.
            int b0 = base + 1;
            if (b0 >= world.cycle) {
                b0 = b0 % world.cycle;
            }
            int b1 = b0 + 1;
            if (b1 >= world.cycle) {
                b1 = b1 % world.cycle;
            }
            int b2 = b1 + 1;
            if (b2 >= world.cycle) {
                b2 = b2 % world.cycle;
            }
            int b3 = b2 + 1;
            if (b3 >= world.cycle) {
                b3 = b3 % world.cycle;
            }
            // Lane changed too, so the lanes swap roles: the old other lane's columns become E and
            // F of the current lane, the old current lane's become H and I, and the far ends D, G
            // and J are read fresh.
            if (cachedSub != half) {
                int oldF = sampleF;
                sampleE = sampleI;
                sampleF = sampleJ;
                sampleH = oldF;
                sampleI = sampleG;
                sampleC = tileHeight(terrain);
                if (half == 1) {
                    sampleD = tileHeight(world.tilesA[b0]);
                    sampleG = tileHeight(world.tilesA[b3]);
                    sampleJ = tileHeight(world.tilesB[b3]);
                } else {
                    sampleD = tileHeight(world.tilesB[b0]);
                    sampleG = tileHeight(world.tilesB[b3]);
                    sampleJ = tileHeight(world.tilesA[b3]);
                }
            } else {
                // Same lane: every sample moves one column back, C takes the old D, and only the
                // new fourth column of each lane is read.
                sampleC = sampleD;
                sampleD = sampleE;
                sampleE = sampleF;
                sampleF = sampleG;
                sampleH = sampleI;
                sampleI = sampleJ;
                if (half == 1) {
                    sampleG = tileHeight(world.tilesA[b3]);
                    sampleJ = tileHeight(world.tilesB[b3]);
                } else {
                    sampleG = tileHeight(world.tilesB[b3]);
                    sampleJ = tileHeight(world.tilesA[b3]);
                }
            }

            cachedSub = half;
        } else if (cachedZ == base) {
            // Same column, other lane: swap the lane samples
            cachedZ = base;
            int b0 = base + 1;
            if (b0 >= world.cycle) {
                b0 = b0 % world.cycle;
            }
            int b1 = b0 + 1;
            if (b1 >= world.cycle) {
                b1 = b1 % world.cycle;
            }
            int b2 = b1 + 1;
            if (b2 >= world.cycle) {
                b2 = b2 % world.cycle;
            }
            int b3 = b2 + 1;
            if (b3 >= world.cycle) {
                b3 = b3 % world.cycle;
            }
            // Lanes swap in place: the other lane's three columns become E..G and the old E..G
            // move to H..J; C and D are read fresh for the new lane.
            int oldE = sampleE, oldF = sampleF, oldG = sampleG;
            sampleE = sampleH;
            sampleF = sampleI;
            sampleG = sampleJ;
            sampleH = oldE;
            sampleI = oldF;
            sampleJ = oldG;
            sampleC = tileHeight(terrain);
            if (half == 1) {
                sampleD = tileHeight(world.tilesA[b0]);
            } else {
                sampleD = tileHeight(world.tilesB[b0]);
            }
            cachedSub = half;
        } else {
            cachedZ = base;
            sampleC = tileHeight(terrain);
            int b0 = base + 1;
            if (b0 >= world.cycle) {
                b0 = b0 % world.cycle;
            }
            int b1 = b0 + 1;
            if (b1 >= world.cycle) {
                b1 = b1 % world.cycle;
            }
            int b2 = b1 + 1;
            if (b2 >= world.cycle) {
                b2 = b2 % world.cycle;
            }
            int b3 = b2 + 1;
            if (b3 >= world.cycle) {
                b3 = b3 % world.cycle;
            }
            if (half == 1) {
                sampleD = tileHeight(world.tilesA[b0]);
                sampleE = tileHeight(world.tilesA[b1]);
                sampleF = tileHeight(world.tilesA[b2]);
                sampleG = tileHeight(world.tilesA[b3]);
                // The other lane's samples are compared only in state 0, so they are loaded only
                // then.
                if (state == 0) {
                    sampleH = tileHeight(world.tilesB[b1]);
                    sampleI = tileHeight(world.tilesB[b2]);
                    sampleJ = tileHeight(world.tilesB[b3]);
                }
            } else {
                sampleD = tileHeight(world.tilesB[b0]);
                sampleE = tileHeight(world.tilesB[b1]);
                sampleF = tileHeight(world.tilesB[b2]);
                sampleG = tileHeight(world.tilesB[b3]);
                if (state == 0) {
                    sampleH = tileHeight(world.tilesA[b1]);
                    sampleI = tileHeight(world.tilesA[b2]);
                    sampleJ = tileHeight(world.tilesA[b3]);
                }
            }
            cachedSub = half;
        }
        int resultA, resultB, resultC;
        final int dc = sampleC, dd = sampleD, de = sampleE, df = sampleF, dg = sampleG;
        final int di = sampleI, dh = sampleH, dj = sampleJ;
        // resultA is the minimum of C, D, E and F: the current tile and the next three columns.
        if (dd <= de) {
            if (dd <= df) {
                if (dd <= dc) {
                    resultA = dd;
                } else {
                    resultA = dc;
                }
            } else if (df <= dc) {
                resultA = df;
            } else {
                resultA = dc;
            }
        } else if (de <= df) {
            if (de <= dc) {
                resultA = de;
            } else {
                resultA = dc;
            }
        } else if (df <= dc) {
            resultA = df;
        } else {
            resultA = dc;
        }

        // If the other lane's lowest ceiling over columns two to four is higher than the current
        // lane's, target the other lane: maxZoom from lane 0, minZoom from lane 1. Equal minima
        // leave targetZoom as it was.
        if (state == 0) {
            if (de <= df) {
                if (de <= dg) {
                    resultB = de;
                } else {
                    resultB = dg;
                }
            } else if (df <= dg) {
                resultB = df;
            } else {
                resultB = dg;
            }

            if (dh <= di) {
                if (dh <= dj) {
                    resultC = dh;
                } else {
                    resultC = dj;
                }
            } else if (di <= dj) {
                resultC = di;
            } else {
                resultC = dj;
            }

            if (resultC > resultB) {
                if (half == 0) {
                    targetZoom = maxZoom;
                } else {
                    targetZoom = minZoom;
                }
            }
        }

        return resultA;
    }

    /**
     * Returns a random distance until the next nudge and stores a random span in spanRoll, both
     * from inclusive ranges chosen by tile: 1..12 wait 6400..14080 with spans 512..1280, 13..24
     * wait 2560..5120 with 256..512, all other codes 5120..7680 with 512..768. Two random numbers
     * are drawn per call, the span first.
     */
    private int pickDelay(byte tile) {
        int minDelay = 0;
        int maxDelay = 0;
        int minSpread = 0;
        int maxSpread = 0;
        switch (tile) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                minDelay = 6400;
                maxDelay = 14080;
                minSpread = 256 * 2;
                maxSpread = 256 * 5;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                minDelay = 2560;
                maxDelay = 5120;
                minSpread = 256 * 1;
                maxSpread = 256 * 2;
                break;
            case 25:
            case 26:
            case 44:
                minDelay = 5120;
                maxDelay = 7680;
                minSpread = 256 * 2;
                maxSpread = 256 * 3;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                minDelay = 5120;
                maxDelay = 7680;
                minSpread = 256 * 2;
                maxSpread = 256 * 3;
                break;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                minDelay = 5120;
                maxDelay = 7680;
                minSpread = 256 * 2;
                maxSpread = 256 * 3;
                break;
            default:
                minDelay = 5120;
                maxDelay = 7680;
                minSpread = 256 * 2;
                maxSpread = 256 * 3;
                break;
        }
        spanRoll = minSpread + Level.absValue(world.random.nextInt()) % ((maxSpread - minSpread) + 1);
        return minDelay + Level.absValue(world.random.nextInt()) % ((maxDelay - minDelay) + 1);
    }

    /**
     * Drag for one tile: lowStep below lowAlt, highStep above highAlt, midStep otherwise. For
     * tiles 1..12, altitude 300 gives 30, 1000 gives 115 and 2000 still 115 as it is not above
     * 2000. For 13..24 highAlt is 0, so altitudes of 500 and up give 150. Unlisted tile codes give
     * no drag.
     */
    private int getStep(final byte tile, final int altitude) {
        int lowAlt = 0, lowStep = 0, highAlt = 0, highStep = 0, midStep = 0;
        switch (tile) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                lowStep = 30;
                highStep = 200;
                highAlt = 2000;
                lowAlt = 500;
                midStep = 115;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                lowStep = 40;
                highStep = 150;
                highAlt = 0;
                lowAlt = 500;
                midStep = 95;
                break;
            case 25:
            case 26:
            case 44:
                lowStep = 5;
                highStep = 10;
                highAlt = 2000;
                lowAlt = 1000;
                midStep = 7;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                lowStep = 5;
                highStep = 20;
                highAlt = 2000;
                lowAlt = 1000;
                midStep = 12;
                break;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                lowStep = 3;
                highStep = 10;
                highAlt = 2000;
                lowAlt = 500;
                midStep = 6;
                break;
            default:
                break;
        }
        int selected;
        if (altitude < lowAlt) {
            selected = lowStep;
        } else if (altitude > highAlt) {
            selected = highStep;
        } else {
            selected = midStep;
        }
        return selected;
    }

    /**
     * Chooses a ground animation from the slope between the samples and returns the sprite's y: 89
     * minus the lane and the average offset in pixels, plus a per-animation offset. diff*100 is
     * compared with fixed bands: leftY 1000 and rightY 0 give 100000, between 58880 and 176640, so
     * animation 24 and offset 0; with zoom 1024 the y is 89 - 4 - 1 = 84. Beyond 883200 in either
     * direction animId keeps its value. animId is overwritten as a side effect.
     */
    private int computeBaseY() {
        int nextAnim = animId;
        int nextOffset = 0;
        int diff = leftY - rightY;
        int scaled = diff * 100;
        int negScaled = -scaled;
        if (diff == 0) {
            nextAnim = 0;
            nextOffset = 0;
        } else if (diff > 0) {
            if (scaled <= 58880) {
                nextAnim = 0;
                nextOffset = 0;
            } else if (scaled <= 176640) {
                nextAnim = 24;
                nextOffset = 0;
            } else if (scaled <= 312064) {
                nextAnim = 1;
                nextOffset = -1;
            } else if (scaled <= 482816) {
                nextAnim = 25;
                nextOffset = -1;
            } else if (scaled <= 883200) {
                nextAnim = 2;
                nextOffset = 1;
            }
        } else {
            if (negScaled <= 58880) {
                nextAnim = 0;
                nextOffset = 0;
            } else if (negScaled <= 176640) {
                nextAnim = 22;
                nextOffset = 0;
            } else if (negScaled <= 312064) {
                nextAnim = 3;
                nextOffset = 4;
            } else if (negScaled <= 482816) {
                nextAnim = 23;
                nextOffset = 4;
            } else if (negScaled <= 883200) {
                nextAnim = 4;
                nextOffset = 7;
            }
        }
        animId = nextAnim;
        return 89 - (zoom >>> 8) - ((rightY + leftY) / 2 >>> 8) + nextOffset;
    }

    /**
     * Steps the state 8 bubble every second call: timer runs 1, 0, -1, then frame advances and
     * timer returns to 1. frame % 4 cycles four images while the bubble drifts 5 pixels right per
     * frame; frame 1 uses image 15 at planeX + 19 - 6 + 5 and planeY + 42 - 15.
     */
    public void animateBubbleA() {
        --timer;
        if (timer < 0) {
            timer = 1;
            frame = frame + 1;
            int deltaX = 0, deltaY = 0;
            switch (frame % 4) {
                case 0:
                    bubbleIndex = 18;
                    deltaX = -12;
                    deltaY = -21;
                    break;
                case 1:
                    bubbleIndex = 15;
                    deltaX = -6;
                    deltaY = -15;
                    break;
                case 2:
                    bubbleIndex = 16;
                    deltaX = -4;
                    deltaY = -19;
                    break;
                default:
                    bubbleIndex = 17;
                    deltaX = -10;
                    deltaY = -18;
                    break;
            }
            bubbleX = planeX + 19 + deltaX + 5 * frame;
            bubbleY = planeY + 42 + deltaY;
        }
    }

    /**
     * Same timing as animateBubbleA for state 9, with the image order shifted by two and base
     * offsets of 42 and 40.
     */
    public void animateBubbleB() {
        --timer;
        if (timer < 0) {
            timer = 1;
            frame = frame + 1;
            int deltaX = 0, deltaY = 0;
            switch (frame % 4) {
                case 0:
                    bubbleIndex = 16;
                    deltaX = -12;
                    deltaY = -21;
                    break;
                case 1:
                    bubbleIndex = 17;
                    deltaX = -6;
                    deltaY = -15;
                    break;
                case 2:
                    bubbleIndex = 18;
                    deltaX = -4;
                    deltaY = -19;
                    break;
                default:
                    bubbleIndex = 15;
                    deltaX = -10;
                    deltaY = -18;
                    break;
            }
            bubbleX = planeX + 42 + deltaX + 5 * frame;
            bubbleY = planeY + 40 + deltaY;
        }
    }

    /**
     * Slow frame clock: after a reset to 10 the frame advances on every 11th call; 10 is also the
     * timer the state 8, 9, 11, 12 and 21 exits give an active plane.
     */
    public void tickTimer() {
        --timer;
        if (timer < 0) {
            timer = 10;
            ++frame;
        }
    }

    /**
     * Steps like animateBubbleA; frames 0..2 pick images 5..7 with their offsets, frame 3 and
     * later stay on image 8. iconIndex is drawn in states 11 and 12.
     */
    public void animateMarkerA() {
        --timer;
        if (timer < 0) {
            timer = 1;
            ++frame;
            switch (frame) {
                case 0:
                    iconIndex = 5;
                    iconX = -6;
                    iconY = -15;
                    break;
                case 1:
                    iconIndex = 6;
                    iconX = -26;
                    iconY = -9;
                    break;
                case 2:
                    iconIndex = 7;
                    iconX = -9;
                    iconY = 7;
                    break;
                default:
                    iconIndex = 8;
                    iconX = 3;
                    iconY = 12;
                    break;
            }
        }
    }

    /**
     * Same stepping for images 9..12, with offsets that move steadily right and down.
     */
    public void animateMarkerB() {
        --timer;
        if (timer < 0) {
            timer = 1;
            ++frame;
            switch (frame) {
                case 0:
                    iconIndex = 9;
                    iconX = 4;
                    iconY = -12;
                    break;
                case 1:
                    iconIndex = 10;
                    iconX = 11;
                    iconY = -8;
                    break;
                case 2:
                    iconIndex = 11;
                    iconX = 21;
                    iconY = 6;
                    break;
                default:
                    iconIndex = 12;
                    iconX = 26;
                    iconY = 14;
                    break;
            }
        }
    }

    /**
     * Chooses the extra image drawPlaneParts shows: scaleValue turns altitude into bands 0..3,
     * each band gives a pair of planeImages indexes, and phase alternates between them every 4
     * calls. Band 0 gives -1 for both, so nothing extra is drawn; band 1 alternates between
     * nothing and image 8.
     */
    public void updateSprite() {
        int first = -1, second = -1;
        switch (scaleValue(altitude, 2000, 4)) {
            case 1:
                first = -1;
                second = 8;
                break;
            case 2:
                first = 8;
                second = 9;
                break;
            case 3:
                first = 9;
                second = 10;
                break;
        }
        --tickCounter;
        if (tickCounter < 0) {
            tickCounter = 3;
            ++phase;
            if (1 < phase) {
                phase = 0;
            }
            switch (phase) {
                case 0:
                    spriteIndex = first;
                    break;
                default:
                    spriteIndex = second;
                    break;
            }
        }
    }

    /**
     * sampleHeight subtracts 6400 from this sample, so the lookup lands at baseOffset + 768.
     */
    public void refreshCeiling() {
        final int scroll = sampleA;
        cachedHeight = sampleHeight(scroll, zoom);
    }

    /**
     * Ceiling per tile code minus heightBias: 1980 for 1..12, 1985 for 13..24, 1399 for 27, 1499
     * for 28 and 32, 1299 for 30, and 2000, the altitude cap, for every other code.
     */
    private int tileHeight(byte tile) {
        int result = 0;
        switch (tile) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                result = 1980;
                break;
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                result = 1985;
                break;
            case 25:
            case 26:
            case 44:
                result = 2000;
                break;
            case 27:
                result = 1399;
                break;
            case 28:
                result = 1499;
                break;
            case 29:
                result = 2000;
                break;
            case 30:
                result = 1299;
                break;
            case 31:
                result = 2000;
                break;
            case 32:
                result = 1499;
                break;
            case 33:
                result = 2000;
                break;
            case 34:
                result = 2000;
                break;
            case 35:
                result = 2000;
                break;
            case 36:
            case 37:
                result = 2000;
                break;
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
                result = 2000;
                break;
            default:
                result = 2000;
                break;
        }
        return result - heightBias;
    }

    /**
     * Counts down the timer that state 19 waits on, without touching frame.
     */
    public void decrementTimer() {
        --timer;
    }

    /**
     * Enters the finished state once. delay is levelTime*50, scaled up by how far short of
     * levelLength the plane ended. For example, base 3000, length 1000 and distance 500 give 6000.
     * The long cast keeps base*levelLength from overflowing int. A plane that has covered no
     * distance cannot be scaled and finishes last.
     */
    public void startCooldown() {
        int base = world.levelTime * 50;
        if (state != 20) {
            state = 20;
            int remaining;
            // Any plane at or past levelLength gets base unscaled, however far past it went.
            if (distance >= world.levelLength) {
                delay = base;
            } else if (distance > 0) {
                // Math.min clamps an oversized quotient before narrowing: base 3000, length
                // 2,000,000 and distance 1 give 6,000,000,000, stored as Integer.MAX_VALUE.
                remaining = (int) Math.min((long) base * world.levelLength / distance, Integer.MAX_VALUE);
                delay = remaining;
            } else {
                delay = Integer.MAX_VALUE;
            }
        }
    }
}
