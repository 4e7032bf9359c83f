/*
 * Simulates one rider moving along a tiled track inside a RaceScene and draws it. update() runs
 * once per tick in three passes: first it changes velocity from push, slope, per-tile friction and
 * the cachedSurface cap; then it moves trackPos and re-reads the tile type and height under the
 * front and rear contact points; then a state machine reacts to those tiles by starting rotations,
 * jumps, crashes and recoveries. A last pass picks a pose and screen Y, and setPose fills the line
 * endpoints that paint() and drawWheels() draw with. sampleSurface keeps a sliding window of
 * per-tile limits for two tile rows (frontTiles and backTiles); this gives the velocity cap and
 * the pitchTarget that steers speed. The images array must be set through setImages before paint
 * draws any state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rider
{

/**
 * Shared scene: it supplies tile lookups, sine heights, sprites, the scroll position and the
 * random generator used for jitter and crash timers.
 */
public final RaceScene world;
/**
 * Stays -1 until beginFinish writes a real or extrapolated value.
 */
public int finishTime;
/**
 * Position along the track, in units that become pixels after a right shift by 8. Every contact
 * point is derived from it through baseOffset.
 */
public int trackPos;
/**
 * Running sum of velocity that never wraps. update uses it to put the rider back on the right lap,
 * and beginFinish uses it to extrapolate a finish.
 */
public int distance;
public int counter;
public int tiltIndex;
public int mirror;
public boolean grounded;
/**
 * When set, this rider's trackPos drives the world scroll and the rider stays at screen x 10.
 * Otherwise its screen x follows the distance from scrollPos.
 */
public boolean autoScroll;
public boolean enabled;
/**
 * Indexed by poseIndex (up to 25), by 13 and 14 in states 8 and 9, and by the effect and wheel
 * frame numbers (5 to 18). It is null until setImages is called.
 */
private Image images[];
public byte bike;
private int frameDelay;
private int frameIndex;
/**
 * Index into world.sprites drawn beside the rear wheel, or -1 for none. updateOverlay sets it.
 */
public int overlayIndex;
private int effectImage;
private int effectX;
private int effectY;
private int wheelImage;
private int wheelX;
private int wheelY;
public boolean visible;
/**
 * State machine code. 0 rolls on both wheels; 2, 3, 6, 7 and 10 roll on the rear wheel only; 4 and
 * 5 are airborne; 8, 9, 11, 12, 13, 15 and 16 run crash sequences; 14, 19 and 20 hold the rider
 * still.
 */
public int state;
/**
 * Always trackPos + 8704; the front and rear contact points sit at fixed distances past it.
 */
private int baseOffset;
/**
 * Terrain heights from world.sineValue at the two contact points. Their difference picks the tilt
 * pose in computeRiderY.
 */
public int frontHeight;
public int rearHeight;
/**
 * Clamped to 1536..18688 everywhere it changes. It is subtracted (shifted right by 8) in every
 * screen-Y formula, so a larger value draws the rider and terrain higher.
 */
public int speed;
/**
 * Height that an airborne rider measures landing against. update moves it by verticalVelocity each
 * tick in states 4 and 5.
 */
private int jumpBaseY;
public boolean holdingButton;
/**
 * Kept in -100..2000 by the rolling states. States 4 and 5 only ever lower it toward 0.
 */
public int velocity;
private int verticalVelocity;
/**
 * -1, 0 or 1. It picks the front wheel sprite and the direction that speed moves in state 0.
 */
public int turnDir;
public int pushPower;
/**
 * Either 0 or -90. Friction is applied as friction - slopeOffset, so -90 adds 90 of extra braking
 * for that tick.
 */
public int slopeOffset;
private int slopeForce;
private int screenX;
private int riderY;
private int poseIndex;
/**
 * Endpoints of the two lines drawn in paint, relative to (screenX, drawY). setPose writes a base
 * table entry for each pose, and jitter then nudges the second endpoints.
 */
private int frontLineX1;
private int frontLineY1;
private int frontLineX2;
private int frontLineY2;
private int rearLineX1;
private int rearLineY1;
private int rearLineX2;
private int rearLineY2;
/**
 * One-step offsets that moveFrontPoint and moveRearPoint add to or subtract from the line
 * endpoints.
 */
private int frontDx;
private int frontDy;
private int rearDx;
private int rearDy;
/**
 * Schedules random jitter of the front endpoint. flipTimer is the track position where the next
 * jitter starts, and flipPeriod is how far past it the jitter lasts.
 */
private int flipTimer;
private int flipPeriod;
private int flipDir;
private boolean flipping;
/**
 * Same scheduling as the flip fields, applied to the rear endpoint.
 */
private int spinTimer;
private int spinPeriod;
private int spinDir;
private boolean spinning;
/**
 * Track range drawn as terrain under the rider: from trackBase to trackStart, which is trackBase
 * plus the pose's base angle shifted left by 8.
 */
private int trackStart;
private int trackBase;
public int lastVelocity;
/**
 * Rider rotation. angleToPose maps it to a pose, and it is compared with ±14400 to detect
 * overturning.
 */
private int rotation;
public int velocityDelta;
/**
 * Extra output of randomDuration; it must be read right after that call.
 */
private int randomPeriod;
/**
 * Step counter and countdown shared by the crash animations, tickTimer and the wait states. Each
 * caller starts it at -1 or 0 so the first advance lands on frame 0 or 1.
 */
private int actionStep;
private int actionTimer;
public int drawY;
public int frontPos;
public int rearPos;
/**
 * Tile types under the contact points. They are re-read only when frontBlock or rearBlock
 * (position / 6144) changes, and the starting value of -10 forces the first read.
 */
public byte frontSurface;
public byte rearSurface;
public int frontBlock;
public int rearBlock;
/**
 * Equal to the clamp bounds of speed. sampleSurface copies one of them into pitchTarget when the
 * other tile row ahead has a higher limit.
 */
public int pitchUp;
public int pitchDown;
public int pitchTarget;
/**
 * sampleSurface reads these; within this class only the constructor assigns them.
 */
public int trackIndex;
public int mode;
/**
 * Velocity cap taken from sampleSurface. It is -1 until the first refreshSurface, and it is
 * consulted only when grounded is false.
 */
public int cachedSurface;
/**
 * Start values that no real index or mode matches, so the first sampleSurface call reloads the
 * whole window.
 */
private int lastIndex;
private int lastMode;
/**
 * Window of limits: A is the current tile, B to E are one to four tiles ahead in the active row,
 * and F to H are two to four tiles ahead in the other row.
 */
public int sampleA;
public int sampleB;
public int sampleC;
public int sampleD;
public int sampleE;
public int sampleF;
public int sampleG;
public int sampleH;
/**
 * Subtracted from every limit toHeight returns, which lowers the whole velocity cap together.
 */
public int heightOffset;

/**
 * Sets defaults only; the rider is invisible and does nothing useful until reset places it.
 * sampleA to sampleE keep Java's default of zero.
 */
public Rider(RaceScene world)
{
    finishTime = -1;
    counter = 0;
    tiltIndex = 0;
    mirror = 0;
    grounded = false;
    autoScroll = false;
    enabled = true;
    images = null;
    frameDelay = 3;
    frameIndex = 0;
    effectImage = 0;
    effectX = 0;
    effectY = 0;
    wheelImage = 0;
    wheelX = 0;
    wheelY = 0;
    visible = false;
    state = 0;
    speed = 1536;
    jumpBaseY = 0;
    holdingButton = false;
    turnDir = 0;
    pushPower = 0;
    slopeOffset = 0;
    slopeForce = 0;
    screenX = 10;
    riderY = 0;
    poseIndex = 0;
    frontLineX1 = 0;
    frontLineY1 = 0;
    frontLineX2 = 0;
    frontLineY2 = 0;
    rearLineX1 = 0;
    rearLineY1 = 0;
    rearLineX2 = 0;
    rearLineY2 = 0;
    frontDx = 0;
    frontDy = 0;
    rearDx = 0;
    rearDy = 0;
    flipTimer = 0;
    flipPeriod = 0;
    flipDir = 0;
    flipping = false;
    spinTimer = 0;
    spinPeriod = 0;
    spinDir = 0;
    spinning = false;
    trackStart = 0;
    trackBase = 0;
    lastVelocity = 0;
    rotation = 0;
    velocityDelta = 0;
    frontBlock = -10;
    rearBlock = -10;
    pitchUp = 18688;
    pitchDown = 1536;
    pitchTarget = 0;
    trackIndex = 0;
    mode = 0;
    cachedSurface = -1;
    lastIndex = -100;
    lastMode = -5;
    sampleF = 0;
    sampleG = 0;
    sampleH = 0;
    heightOffset = 0;
    this.world = world;
}

/**
 * Stores the array reference as given. paint indexes it directly, so it must hold every frame
 * number listed on the images field.
 */
public void setImages(Image images[])
{
    this.images = images;
}

public void clearImages()
{
    images = null;
}

/**
 * Places the rider at trackPos and clears its motion. It starts in state 19 with a random wait of
 * 0..19 ticks, or in state 0 with pushPower 80 when grounded. Heights are zeroed before
 * computeRiderY runs, so that call yields pose 0 with no offset; pose 21 then replaces it for the
 * standing frame.
 */
public void reset()
{
    screenX = 10;
    state = 19;
    actionTimer = RaceScene.abs(world.random.nextInt()) % 20;
    baseOffset = trackPos + 8704;
    // The contact points are 9728 - 2048 = 7680 apart, which is 30 pixels after the right shift by
    // 8.
    frontPos = baseOffset + 9728;
    rearPos = baseOffset + 2048;
    frontSurface = world.tileTypeAt(frontPos, speed);
    rearSurface = world.tileTypeAt(rearPos, speed);
    velocity = 0;
    lastVelocity = 0;
    turnDir = 0;
    tiltIndex = 17;
    mirror = 0;
    if(grounded)
    {
        pushPower = 80;
        state = 0;
    } else
    {
        pushPower = 0;
    }
    frontHeight = 0;
    rearHeight = 0;
    overlayIndex = -1;
    frontBlock = -10;
    rearBlock = -10;
    riderY = computeRiderY();
    poseIndex = 21;
    setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
    trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
    trackBase = baseOffset;
}

/**
 * Lowers velocity but never below 0, and shifts speed within its 1536..18688 clamp.
 */
public void applyImpulse(int velocityLoss, int speedChange)
{
    velocity -= velocityLoss;
    if(velocity < 0)
        velocity = 0;
    speed += speedChange;
    if(speed > 18688)
        speed = 18688;
    else
    if(speed < 1536)
        speed = 1536;
}

/**
 * Starts the state 12 crash from actionStep 1. With actionTimer -1, animateEffectB counts down to
 * -2, moves to step 2 and shows image 11 at (30, 16), skipping the first two frames.
 */
public void beginFall()
{
    state = 12;
    actionTimer = -1;
    actionStep = 1;
    animateEffectB();
}

public void paint(Graphics g)
{
    // Nothing is drawn until update has run once, and nothing is drawn while state 14 blinks the
    // rider off.
    if(!visible)
        return;
    // Only x values from -89 to 176 are drawn; anything further out is skipped entirely.
    if(screenX <= -90 || screenX >= 177)
        return;
    drawY = riderY;
    // drawY is clamped to 40, so a very high speed or terrain height pins the sprite rather than
    // moving it further up.
    if(drawY < 40)
        drawY = 40;
    g.setClip(0, 0, 176, 220);
    switch(state)
    {
    // States 8 and 9 draw a fixed crash image plus the wheel frame that animateSprite or
    // animateSpriteAlt placed.
    case 8:
        g.drawImage(images[13], screenX + 12, drawY + 22, 20);
        g.drawImage(images[wheelImage], wheelX, wheelY, 20);
        break;

    case 9:
        g.drawImage(images[14], screenX + 35, drawY + 24, 20);
        g.drawImage(images[wheelImage], wheelX, wheelY, 20);
        break;

    case 11:
    case 12:
        g.drawImage(images[effectImage], screenX + effectX, drawY + effectY, 20);
        break;

    default:
        // Passes the airborne height above each contact point so drawTerrain can shorten the
        // terrain drawn under a jump.
        drawTerrain(trackStart, trackBase, speed, jumpBaseY - rearHeight, jumpBaseY - frontHeight, g);
        drawWheels(screenX, drawY, g);
        g.setColor(0xbbc9d2);
        g.drawLine(screenX + frontLineX1, drawY + frontLineY1, screenX + frontLineX2, drawY + frontLineY2);
        g.drawLine(screenX + rearLineX1, drawY + rearLineY1, screenX + rearLineX2, drawY + rearLineY2);
        g.drawImage(images[poseIndex], screenX, drawY, 20);
        break;
    }
}

/**
 * Draws the rear wheel centred 7 pixels around the rear line's second endpoint, and the front
 * wheel around the front line's. The front wheel sprite is 6 or 7 when turnDir is non-zero,
 * otherwise 5.
 */
private void drawWheels(int x, int y, Graphics g)
{
    g.drawImage(world.sprites[5], x + rearLineX2 - 7, y + rearLineY2 - 7, 20);
    if(overlayIndex >= 0)
        g.drawImage(world.sprites[overlayIndex], (x + rearLineX2 - 7) - 10, y + rearLineY2 - 7 + 8, 20);
    int spriteIndex;
    int x_offset;
    int y_offset;
    switch(turnDir)
    {
    case -1:
        spriteIndex = 7;
        x_offset = 5;
        y_offset = 7;
        break;

    case 1:
        spriteIndex = 6;
        x_offset = 6;
        y_offset = 7;
        break;

    default:
        spriteIndex = 5;
        x_offset = 7;
        y_offset = 7;
        break;
    }
    g.drawImage(world.sprites[spriteIndex], x + frontLineX2 - x_offset, y + frontLineY2 - y_offset, 20);
}

/**
 * Draws the ground line under the rider in one piece per 6144-wide tile, sampling world.sineValue
 * at both ends of each piece. For example, with trackBase 7000 and a 45-pixel range (11520), the
 * pieces run 856..6144, then 0..6144, then 0..88, which is three pieces.
 */
private void drawTerrain(int trackStart, int trackBase, int spd, int offA, int offB, Graphics g)
{
    int remaining = trackStart - trackBase;
    int pos = trackBase;
    // When airborne, the range shrinks by a quarter of the height above the ground and its start
    // moves right by an eighth. A negative result is clamped to 0, which still draws one short
    // piece.
    if(state == 4)
    {
        remaining -= offA >> 2;
        pos += offA >> 3;
        if(remaining < 0)
            remaining = 0;
    } else
    if(state == 5)
    {
        remaining -= offB >> 2;
        pos += offB >> 3;
        if(remaining < 0)
            remaining = 0;
    }
    boolean thick = false;
    // A range longer than 7680 (30 pixels) is drawn three lines thick.
    if(remaining > 7680)
        thick = true;
    g.setColor(0x58422c);
    boolean lastSegment;
    do
    {
        int segStart = pos % 6144;
        byte tile = world.tileTypeAt(pos, spd);
        int startHeight = world.sineValue(tile, segStart);
        int segEnd;
        if(remaining > 6144 - segStart)
        {
            segEnd = 6144;
            lastSegment = false;
        } else
        {
            segEnd = segStart + remaining;
            lastSegment = true;
        }
        int endHeight = world.sineValue(tile, segEnd);
        // Shifting (pos - scrollPos) right by 8 turns it into pixels, and the -24 aligns it with
        // the rider's screen x.
        int x1 = (pos - world.scrollPos >> 8) - 24;
        int x2 = x1 + (segEnd - segStart >> 8);
        // The ground Y drops as speed or terrain height rises, matching the riderY formulas that
        // also subtract both shifted values.
        int y1 = 196 - (spd >>> 8) - (startHeight >>> 8);
        int y2 = 196 - (spd >>> 8) - (endHeight >>> 8);
        // A flat piece is drawn with fillRect, whose width is x2 - x1 + 1 so the end pixel is
        // included.
        if(y1 == y2)
        {
            g.fillRect(x1, y1, x2 - x1 + 1, 1);
            if(thick)
            {
                g.fillRect(x1, y1 - 1, x2 - x1 + 1, 1);
                g.fillRect(x1, y1 + 1, x2 - x1 + 1, 1);
            }
        } else
        {
            g.drawLine(x1, y1, x2, y2);
            if(thick)
            {
                g.drawLine(x1, y1 - 1, x2, y2 - 1);
                g.drawLine(x1, y1 + 1, x2, y2 + 1);
            }
        }
        // Moves to the next tile boundary. On the last piece remaining drops to 0 or below, but
        // the loop ends on lastSegment regardless.
        remaining -= 6144 - segStart;
        pos += 6144 - segStart;
    } while(!lastSegment);
}

/**
 * One simulation tick. First it changes velocity according to state; then it moves along the track
 * and re-reads tiles and heights; then it runs state transitions; finally it computes the pose and
 * screen Y. Each pass reads values the pass before wrote, so their order matters.
 */
public void update()
{
    // Saved so velocityDelta reflects only this tick's change; several transitions test it against
    // 70 and -30.
    int oldVelocity = velocity;

    visible = true;
    switch(state)
    {
    case 0:
        {
            int newFrontPos = baseOffset + 9728;
            if(newFrontPos != frontPos)
            {
                frontSurface = world.tileTypeAt(frontPos, speed);
                frontPos = newFrontPos;
            }
            int newRearPos = baseOffset + 2048;
            if(newRearPos != rearPos)
            {
                rearSurface = world.tileTypeAt(rearPos, speed);
                rearPos = newRearPos;
            }
            // A front higher than the rear gives a negative force. For example, front 3200 and
            // rear 1280 give (50 - 20) = 30, so slopeForce is -30.
            slopeForce = -((frontHeight >>> 6) - (rearHeight >>> 6));
            // Both wheels' tile friction is summed, so rolling on two wheels brakes roughly twice
            // as hard as the rear-only states.
            int friction = getFriction(frontSurface, velocity) + getFriction(rearSurface, velocity);
            int accel = RaceScene.interpolate(velocity, 2000, pushPower, pushPower >> 8, pushPower >> 2, 0);
            int step = accel + slopeForce;
            // A grounded rider takes the full step. Otherwise the step is limited so velocity does
            // not rise past cachedSurface.
            if(grounded)
                velocity += step;
            else
            {
                slopeOffset = 0;
                // The cap has two cases. Far over the limit, only slope applies and 90 of extra
                // braking is added. Near it, velocity is set to cachedSurface - friction before
                // normal friction applies. For example, with cap 1399, velocity 2000 and friction
                // 12, the first case applies and velocity falls by 102 plus the slope each tick.
                if(velocity + step - friction > cachedSurface)
                {
                    if(velocity - friction - 90 > cachedSurface)
                    {
                        slopeOffset = -90;
                        velocity += slopeForce;
                    } else
                    {
                        // For example, with cap 1980, velocity 1950, friction 30 and step 100,
                        // velocity becomes 1950 here and 1920 after friction.
                        int toLimit = cachedSurface - (velocity + friction);
                        velocity += toLimit;
                    }
                } else
                {
                    velocity += accel + slopeForce;
                }
            }
            // Friction pulls velocity toward zero from either side and is clamped so it never
            // carries velocity past zero.
            if(velocity < 0)
            {
                velocity += friction - slopeOffset;
                if(velocity > 0)
                    velocity = 0;
            } else
            {
                if(velocity > 0)
                    velocity -= friction - slopeOffset;
                if(velocity < 0)
                    velocity = 0;
            }
            if(velocity > 2000)
                velocity = 2000;
            if(velocity < -100)
                velocity = -100;
            velocityDelta = velocity - oldVelocity;
            lastVelocity = velocity;
            break;
        }

    case 6:
    case 7:
    case 10:
        // Overturning states add 8192 per tick on top of the rear-wheel rotation control below.
        // From 5760 that passes 14400 within two ticks, and state 11 starts.
        rotation += 8192;
        // fall through
    case 2:
    case 3:
        {
            // The front point is placed only 1024 past the rear, so both heights come from almost
            // the same spot while on one wheel.
            frontPos = baseOffset + 2048 + 1024;
            int newRearPos = baseOffset + 2048;
            rearPos = newRearPos;
            int block = newRearPos / 6144;
            if(block != rearBlock)
            {
                rearSurface = world.tileTypeAt(rearPos, speed);
                rearBlock = block;
            }
            // Shifting by 9 instead of 6 makes slope one eighth as strong as on two wheels.
            slopeForce = -((frontHeight >>> 9) - (rearHeight >>> 9));
            int friction = getFriction(rearSurface, velocity);
            int accel = RaceScene.interpolate(velocity, 2000, pushPower, pushPower >> 8, pushPower >> 2, 0);
            int step = accel + slopeForce;
            if(grounded)
                velocity += step;
            else
            {
                slopeOffset = 0;
                if(velocity + step - friction > cachedSurface)
                {
                    if(velocity - friction - 90 > cachedSurface)
                    {
                        slopeOffset = -90;
                        velocity += slopeForce;
                    } else
                    {
                        int toLimit = cachedSurface - (velocity + friction);
                        velocity += toLimit;
                    }
                } else
                {
                    velocity += accel + slopeForce;
                }
            }
            if(velocity < 0)
            {
                velocity += friction - slopeOffset;
                if(velocity > 0)
                    velocity = 0;
            } else
            {
                if(velocity > 0)
                    velocity -= friction - slopeOffset;
                if(velocity < 0)
                    velocity = 0;
            }
            if(velocity > 2000)
                velocity = 2000;
            else
            if(velocity < -100)
                velocity = -100;
            velocityDelta = velocity - oldVelocity;
            // In states other than 3, holding with velocity above 500 and a drop of no more than
            // 30 raises rotation by 256, stopping once it is no longer below 8640. Otherwise
            // rotation falls by 512 unless velocity rose by 70 or more. For example, from 2880
            // with no input, six ticks reach -192, and state 2 returns to 0.
            if(state != 3)
                if(holdingButton && velocity > 500 && velocityDelta > -30)
                {
                    if(rotation < 8640)
                        rotation += 256;
                } else
                if(velocityDelta < 70)
                    rotation -= 512;
                else
                    rotation += 256;
            lastVelocity = velocity;
            break;
        }

    case 4:
    case 5:
        // Airborne: 90 of gravity per tick on verticalVelocity and a drag of 10 on velocity,
        // floored at 0.
        verticalVelocity -= 90;
        velocity -= 10;
        if(velocity < 0)
            velocity = 0;
        lastVelocity = velocity;
        break;

    case 8:
    case 9:
    case 11:
        velocity = 0;
        verticalVelocity = 0;
        rotation = 0;
        break;

    case 12:
        velocity = 0;
        verticalVelocity = 0;
        rotation = 0;
        break;

    case 13:
    case 15:
    case 16:
        // These crash states rotate the other way at 8192 per tick until rotation passes -14400.
        rotation -= 8192;
        velocity = 0;
        verticalVelocity = 0;
        break;

    case 14:
    case 19:
    case 20:
        velocity = 0;
        verticalVelocity = 0;
        rotation = 0;
        break;

    default:
        break;
    }
    if(state == 0)
        if(grounded)
            switch(turnDir)
            {
            case 1:
                // With turnDir set, speed moves by velocity / 4 per tick (128 * v >> 9); at
                // velocity 1000 that is 250. Hitting a bound stops the turn.
                speed += 128 * velocity >> 9;
                if(speed > 18688)
                {
                    speed = 18688;
                    turnDir = 0;
                }
                break;

            case -1:
                speed -= 128 * velocity >> 9;
                if(speed < 1536)
                {
                    speed = 1536;
                    turnDir = 0;
                }
                break;

            default:
                break;
            }
        else
        {
            // When not grounded, speed moves toward pitchTarget by velocity / 2 per tick and snaps
            // to it once closer than one step. For example, at speed 1536, target 18688 and
            // velocity 1000, it moves by 500 and turnDir becomes 1.
            int pitchError = speed - pitchTarget;
            if(RaceScene.abs(pitchError) < 128 * velocity >> 8)
            {
                speed = pitchTarget;
                turnDir = 0;
            } else
            if(pitchError < 0)
            {
                speed += 128 * velocity >> 8;
                if(speed > 18688)
                    speed = 18688;
                turnDir = 1;
            } else
            {
                speed -= 128 * velocity >> 8;
                if(speed < 1536)
                    speed = 1536;
                turnDir = -1;
            }
        }
    distance += (velocity * 1) / 1;
    if(autoScroll)
        trackPos += (velocity * 1) / 1;
    else
    {
        // A lap is tileCount * 6144. If this rider has drifted more than two thirds of a lap from
        // the scroll position, it is moved to whichever of the previous, current or next lap is
        // nearest scrollPos, keeping distance % lapLength as its offset.
        int lapLength = (world.tileCount * 24) << 8;
        if(RaceScene.abs(trackPos - world.scrollPos) > (lapLength * 2) / 3)
        {
            // Move the rider onto the lap nearest to the scroll position
            int scrollTile = (world.scrollPos + 8704) >> 8;
            int lapTiles = world.tileCount * 24;
            // For example, with tileCount 10, scrollPos 130000 and distance 5000: scrollTile is
            // 541, lapIndex is 2 and lapOffset is 53. The gaps are 248, 8 and 232, so the rider
            // stays on lap 2 at 127880. Ties fall to the next lap.
            int lapIndex = scrollTile / lapTiles;
            int lapOffset = ((distance + 8704) % lapLength) >> 8;
            int distPrev = RaceScene.abs(scrollTile - (((lapIndex - 1) * lapTiles) + lapOffset));
            int distCurrent = RaceScene.abs(scrollTile - ((lapIndex * lapTiles) + lapOffset));
            int distNext = RaceScene.abs(scrollTile - (((lapIndex + 1) * lapTiles) + lapOffset));
            int nearestLap;
            if(distPrev < distCurrent && distPrev < distNext)
                nearestLap = lapIndex - 1;
            else
            if(distCurrent < distNext && distCurrent < distPrev)
                nearestLap = lapIndex;
            else
                nearestLap = lapIndex + 1;
            trackPos = (nearestLap * lapLength) + (distance % lapLength);
        } else
        {
            trackPos += (velocity * 1) / 1;
        }
    }
    if(autoScroll)
        world.setScrollPos(trackPos);
    baseOffset = trackPos + 8704;
    if(autoScroll)
        screenX = 10;
    else
        screenX = 10 + (trackPos - world.scrollPos >> 8);
    frontPos = baseOffset + 9728;
    rearPos = baseOffset + 2048;
    // Offsets within the current 6144-wide tile; tile 27 tests them against half a tile (3072).
    int frontOff = frontPos % 6144;
    int rearOff = rearPos % 6144;
    // The previous tiles are kept so transitions can react to the tile just left as well as the
    // one just entered.
    byte oldFrontSurface = frontSurface;
    byte oldRearSurface = rearSurface;
    int newFrontBlock = frontPos / 6144;
    if(newFrontBlock != frontBlock)
    {
        frontSurface = world.tileTypeAt(frontPos, speed);
        frontBlock = newFrontBlock;
    }
    int newRearBlock = rearPos / 6144;
    if(newRearBlock != rearBlock)
    {
        rearSurface = world.tileTypeAt(rearPos, speed);
        rearBlock = newRearBlock;
    }
    frontHeight = world.sineValue(frontSurface, frontOff);
    rearHeight = world.sineValue(rearSurface, rearOff);
    switch(state)
    {
    case 0:
        // Tile types 1..24: above velocity 1000 in pose 3, 4 or 23 (front at least 2305 below
        // rear), the rider starts the state 13 crash rotation.
        switch(frontSurface)
        {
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
            if(velocity > 1000)
                switch(poseIndex)
                {
                case 3:
                case 4:
                case 23:
                    state = 13;
                    rotation = -5760;
                    break;

                default:
                    break;
                }
            break;

        // Entering these tiles starts a state 2 rear-wheel roll only if the rear is also on 25, 26
        // or 44 and the rider is accelerating by more than 70 or holding the button.
        case 25:
        case 26:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
            if((rearSurface == 25 || rearSurface == 26 || rearSurface == 44) && (velocityDelta > 70 || holdingButton))
            {
                state = 2;
                rotation = 2880;
            }
            break;

        case 27:
            // Tile 27 acts differently on each half: past its middle it starts state 2 at velocity
            // above 800; in its first half, above 1500, it starts state 7.
            if(frontOff > 3072)
            {
                if(velocity > 800)
                {
                    state = 2;
                    rotation = 5760;
                }
            } else
            if(velocity > 1500)
            {
                state = 7;
                rotation = 5760;
            }
            break;

        case 29:
            if(oldFrontSurface == 36 && velocity > 800)
            {
                rotation = 0;
                state = 3;
            }
            break;

        case 31:
            if(oldFrontSurface == 37 && velocity > 1000)
            {
                state = 3;
                rotation = 0;
            }
            break;

        case 34:
            if(oldFrontSurface == 37 && velocity > 800)
            {
                state = 3;
                rotation = 0;
            }
            break;

        case 36:
            if(rearSurface == 36 && (velocityDelta > 70 || holdingButton))
            {
                state = 2;
                rotation = 2880;
            }
            break;

        case 37:
            if(rearSurface == 37 && (velocityDelta > 70 || holdingButton))
            {
                state = 2;
                rotation = 2880;
            }
            break;

        default:
            break;
        }
        // These checks use the tile the front just left, so a pair such as 30 followed by 31 or 37
        // triggers a transition that neither tile does alone.
        switch(oldFrontSurface)
        {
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
            switch(frontSurface)
            {
            case 28:
            case 32:
                if(velocity > 1500)
                {
                    state = 7;
                    rotation = 5760;
                }
                break;

            case 30:
                if(velocity > 1300)
                {
                    state = 10;
                    rotation = 5760;
                }
                break;

            default:
                break;
            }
            break;

        case 28:
        case 33:
            if((frontSurface == 29 || frontSurface == 34 || frontSurface == 37 || frontSurface == 36) && velocity > 800)
            {
                state = 2;
                rotation = 5760;
            }
            break;

        case 30:
            if((frontSurface == 31 || frontSurface == 37) && velocity > 1000)
            {
                state = 2;
                rotation = 11520;
            }
            break;

        default:
            break;
        }
        break;

    case 2:
        switch(rearSurface)
        {
        case 27:
            if(rearOff > 3072)
            {
                // A jump starts from the rear height with half the velocity as upward speed. For
                // example, 1600 gives 800, which gravity reduces by 90 per tick.
                jumpBaseY = rearHeight;
                verticalVelocity = velocity >> 1;
                state = 4;
                rotation = 5760;
            } else
            if(velocity > 1400)
                state = 15;
            break;

        default:
            break;
        }
        switch(oldRearSurface)
        {
        case 28:
        case 33:
            if(rearSurface == 29 || rearSurface == 34 || rearSurface == 37 || rearSurface == 36)
            {
                jumpBaseY = rearHeight;
                verticalVelocity = velocity >> 1;
                state = 4;
                rotation = 5760;
            }
            break;

        case 30:
            if((rearSurface == 31 || rearSurface == 37) && velocity > 1000)
            {
                jumpBaseY = rearHeight;
                verticalVelocity = velocity;
                state = 4;
                rotation = 11520;
            }
            break;

        default:
            break;
        }
        // Rear-wheel rotation ending at 0 returns to state 0; going past 14400 starts the state 6
        // overturn.
        if(rotation <= 0)
            state = 0;
        else
        if(rotation > 14400)
            state = 6;
        break;

    case 3:
        switch(rearSurface)
        {
        case 29:
        case 34:
            jumpBaseY = rearHeight;
            verticalVelocity = 0;
            state = 5;
            rotation = 0;
            break;

        case 31:
            jumpBaseY = rearHeight;
            verticalVelocity = 0;
            state = 5;
            rotation = 0;
            break;

        default:
            break;
        }
        break;

    case 4:
        // Landing from state 4 happens when the rear height rises above the jump height while the
        // front does not. Tiles 29, 33 and 34 land fast riders into the state 16 crash, and others
        // land rolling.
        if(rearHeight > jumpBaseY && frontHeight <= jumpBaseY)
            switch(rearSurface)
            {
            case 29:
                if(velocity > 600)
                    state = 16;
                else
                    state = 2;
                break;

            case 33:
            case 34:
                if(velocity > 800)
                    state = 16;
                else
                    state = 2;
                break;

            default:
                state = 0;
                break;
            }
        // This check comes after the switch, so a front above the jump height always ends in state
        // 0.
        if(frontHeight > jumpBaseY)
            state = 0;
        break;

    case 5:
        if(frontHeight > jumpBaseY)
            state = 0;
        if(rearHeight > jumpBaseY)
            state = 0;
        break;

    case 6:
    case 7:
    case 10:
        if(rotation > 14400)
        {
            state = 11;
            actionTimer = -1;
            actionStep = -1;
            animateEffectA();
        }
        break;

    case 8:
        // Crash images finish once actionStep passes 5. A grounded rider then blinks in state 14;
        // otherwise it waits in state 19 for a random 0..39 ticks.
        if(actionStep > 5)
        {
            if(grounded)
            {
                state = 14;
                actionTimer = 10;
                actionStep = 0;
            } else
            {
                state = 19;
                actionTimer = RaceScene.abs(world.random.nextInt()) % 40;
            }
        }
        break;

    case 9:
        if(actionStep > 5)
        {
            if(grounded)
            {
                state = 14;
                actionTimer = 10;
                actionStep = 0;
            } else
            {
                state = 19;
                actionTimer = RaceScene.abs(world.random.nextInt()) % 40;
            }
        }
        break;

    case 11:
        if(actionStep > 3)
        {
            // The landing check looks 16640 past baseOffset. Road-type tiles there continue into
            // the wheel animation of state 8; any other tile skips straight to recovery.
            int landingPos = baseOffset + 16640;
            switch(world.tileTypeAt(landingPos, speed))
            {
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
                actionTimer = -1;
                actionStep = -1;
                animateSprite();
                break;

            default:
                if(grounded)
                {
                    state = 14;
                    actionTimer = 10;
                    actionStep = 0;
                } else
                {
                    state = 19;
                    actionTimer = RaceScene.abs(world.random.nextInt()) % 40;
                }
                break;
            }
        }
        break;

    case 12:
        if(actionStep > 3)
        {
            int landingPos = baseOffset + 16640;
            switch(world.tileTypeAt(landingPos, speed))
            {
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
                actionTimer = -1;
                actionStep = -1;
                animateSpriteAlt();
                break;

            default:
                if(grounded)
                {
                    state = 14;
                    actionTimer = 10;
                    actionStep = 0;
                } else
                {
                    state = 19;
                    actionTimer = RaceScene.abs(world.random.nextInt()) % 40;
                }
                break;
            }
        }
        break;

    case 13:
    case 16:
        if(rotation < -14400)
        {
            state = 12;
            actionTimer = -1;
            actionStep = -1;
            animateEffectB();
        }
        break;

    case 14:
        // update never advances actionStep itself; tickTimer and the animate methods do. State 14
        // therefore lasts as long as the caller keeps ticking it.
        if(actionStep > 4)
            state = 0;
        break;

    case 15:
        state = 12;
        actionTimer = -1;
        actionStep = -1;
        animateEffectB();
        break;

    case 19:
        // countdown is the only method that lowers actionTimer without resetting it, so state 19
        // ends once that has run enough.
        if(actionTimer <= 0)
            state = 0;
        break;

    case 21:
        if(grounded)
        {
            state = 14;
            actionTimer = 10;
            actionStep = 0;
        } else
        {
            state = 19;
            actionTimer = RaceScene.abs(world.random.nextInt()) % 40;
        }
        break;

    default:
        break;
    }
    // Only a rider that is not grounded and is rolling re-samples its velocity cap, and it does so
    // after transitions so the new state is seen.
    if(!grounded)
        switch(state)
        {
        case 0:
        case 2:
        case 3:
            refreshSurface();
            break;

        default:
            break;
        }
    switch(state)
    {
    case 14:
        // Blinking: the rider is drawn on even steps only, then it is placed like a rolling rider.
        visible = (actionStep & 1) == 0;
        // fall through
    case 0:
    case 19:
    case 20:
        riderY = computeRiderY();
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        // A stopped rider in the flat pose shows standing pose 21. A moving flat rider that is
        // turning shows 20 or 19 instead.
        if(velocity == 0 && poseIndex == 0)
            poseIndex = 21;
        else
        if(poseIndex == 0 && turnDir != 0)
            switch(turnDir)
            {
            case -1:
                poseIndex = 20;
                break;

            case 1:
                poseIndex = 19;
                break;

            default:
                break;
            }
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    case 2:
        poseIndex = angleToPose(rotation);
        // Rear-wheel poses hang from the rear height plus a lift that grows with tilt, such as 20
        // for pose 4.
        riderY = 154 - (speed >>> 8) - (rearHeight >>> 8) + getLiftOffset(poseIndex);
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    case 3:
    case 16:
        poseIndex = angleToPose(rotation);
        riderY = 154 - (speed >>> 8) - (rearHeight >>> 8) + 0;
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    case 4:
        poseIndex = angleToPose(rotation);
        // If the jump height falls below 0, it clamps and lands at once, whichever tile is
        // underneath.
        jumpBaseY += (verticalVelocity * 1) / 1;
        if(jumpBaseY < 0)
        {
            jumpBaseY = 0;
            state = 0;
        }
        riderY = 154 - (speed >>> 8) - (jumpBaseY >>> 8) + getLeanOffset(poseIndex) / 2;
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    case 5:
        poseIndex = angleToPose(rotation);
        jumpBaseY += (verticalVelocity * 1) / 1;
        if(jumpBaseY < 0)
        {
            jumpBaseY = 0;
            state = 0;
        }
        riderY = 154 - (speed >>> 8) - (jumpBaseY >>> 8) + getLeanOffset(poseIndex) / 2;
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    case 6:
    case 7:
    case 10:
        poseIndex = angleToPose(rotation);
        riderY = 154 - (speed >>> 8) - (rearHeight >>> 8) + getLiftOffset(poseIndex);
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    case 13:
    case 15:
        poseIndex = angleToPose(rotation);
        // Forward crash rotations hang from the front height.
        riderY = 154 - (speed >>> 8) - (frontHeight >>> 8) + 0;
        trackStart = baseOffset + (getBaseAngle(poseIndex) << 8);
        trackBase = baseOffset;
        setPose(poseIndex, state, frontSurface, rearSurface, frontPos, rearPos);
        break;

    default:
        break;
    }
}

private void setPose(int pose, int riderState, byte frontTile, byte rearTile, int frontAt, int rearAt)
{
    // With posesSubstituted set, the pose goes through substitutePose before the tables. getLeanOffset,
    // getLiftOffset and getBaseAngle apply the same mapping so their values stay in step with
    // these endpoints.
    if(world.posesSubstituted)
        pose = world.substitutePose(pose);
    // Each listed pose resets all eight endpoints, so jitter from earlier ticks never builds up.
    // Unlisted poses keep their previous endpoints. Poses 19 to 25 leave tiltIndex and mirror
    // unchanged.
    switch(pose)
    {
    case 4:
        frontLineX1 = 34;
        frontLineY1 = 25;
        rearLineX1 = 18;
        rearLineY1 = 21;
        frontLineX2 = 30;
        frontLineY2 = 37;
        rearLineX2 = 7;
        rearLineY2 = 14;
        frontDx = -1;
        frontDy = -1;
        rearDx = -1;
        rearDy = -1;
        tiltIndex = 31;
        mirror = 0;
        break;

    case 2:
        frontLineX1 = 23;
        frontLineY1 = 10;
        rearLineX1 = 14;
        rearLineY1 = 27;
        frontLineX2 = 33;
        frontLineY2 = 15;
        rearLineX2 = 10;
        rearLineY2 = 38;
        frontDx = 1;
        frontDy = 1;
        rearDx = 1;
        rearDy = 1;
        tiltIndex = 8;
        mirror = 0;
        break;

    case 1:
        frontLineX1 = 27;
        frontLineY1 = 16;
        rearLineX1 = 15;
        rearLineY1 = 29;
        frontLineX2 = 35;
        frontLineY2 = 25;
        rearLineX2 = 7;
        rearLineY2 = 35;
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        tiltIndex = 12;
        mirror = 0;
        break;

    case 22:
        frontLineX1 = 35;
        frontLineY1 = 22;
        rearLineX1 = 18;
        rearLineY1 = 28;
        frontLineX2 = 36;
        frontLineY2 = 33;
        rearLineX2 = 7;
        rearLineY2 = 29;
        frontDx = 0;
        frontDy = -1;
        rearDx = 0;
        rearDy = -1;
        break;

    case 3:
        frontLineX1 = 38;
        frontLineY1 = 22;
        rearLineX1 = 19;
        rearLineY1 = 26;
        frontLineX2 = 35;
        frontLineY2 = 33;
        rearLineX2 = 7;
        rearLineY2 = 23;
        frontDx = 0;
        frontDy = -1;
        rearDx = 0;
        rearDy = -1;
        tiltIndex = 30;
        mirror = 0;
        break;

    case 23:
        frontLineX1 = 37;
        frontLineY1 = 23;
        rearLineX1 = 17;
        rearLineY1 = 23;
        frontLineX2 = 34;
        frontLineY2 = 35;
        rearLineX2 = 7;
        rearLineY2 = 21;
        frontDx = -1;
        frontDy = -1;
        rearDx = -1;
        rearDy = -1;
        break;

    case 0:
        frontLineX1 = 33;
        frontLineY1 = 22;
        rearLineX1 = 18;
        rearLineY1 = 32;
        frontLineX2 = 37;
        frontLineY2 = 34;
        rearLineX2 = 7;
        rearLineY2 = 34;
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        tiltIndex = 17;
        mirror = 0;
        break;

    case 25:
        frontLineX1 = 26;
        frontLineY1 = 14;
        rearLineX1 = 14;
        rearLineY1 = 28;
        frontLineX2 = 34;
        frontLineY2 = 22;
        rearLineX2 = 7;
        rearLineY2 = 36;
        frontDx = 1;
        frontDy = 1;
        rearDx = 1;
        rearDy = 1;
        break;

    case 24:
        frontLineX1 = 32;
        frontLineY1 = 20;
        rearLineX1 = 17;
        rearLineY1 = 32;
        frontLineX2 = 36;
        frontLineY2 = 32;
        rearLineX2 = 7;
        rearLineY2 = 36;
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        break;

    case 21:
        frontLineX1 = 33;
        frontLineY1 = 22;
        rearLineX1 = 18;
        rearLineY1 = 32;
        frontLineX2 = 37;
        frontLineY2 = 34;
        rearLineX2 = 7;
        rearLineY2 = 34;
        frontDx = 0;
        frontDy = 0;
        rearDx = 0;
        rearDy = 0;
        break;

    case 19:
        frontLineX1 = 34;
        frontLineY1 = 20;
        rearLineX1 = 21;
        rearLineY1 = 31;
        frontLineX2 = 39;
        frontLineY2 = 32;
        rearLineX2 = 7;
        rearLineY2 = 33;
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        break;

    case 20:
        frontLineX1 = 33;
        frontLineY1 = 21;
        rearLineX1 = 21;
        rearLineY1 = 31;
        frontLineX2 = 38;
        frontLineY2 = 34;
        rearLineX2 = 7;
        rearLineY2 = 33;
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        break;

    default:
        break;
    }
    // Jitter depends on state. State 0 randomly moves both second endpoints; states 2 and 3 push
    // the front endpoint one pixel down; states 4 and 5 move both endpoints one step along the
    // pose's offsets.
    switch(riderState)
    {
    default:
        break;

    case 0:
        updateFlip(frontTile, frontAt);
        updateSpin(rearTile, rearAt);
        break;

    case 1:
        updateFlip(frontTile, frontAt);
        moveRearPoint(1);
        break;

    case 2:
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        updateSpin(rearTile, rearAt);
        moveFrontPoint(1);
        break;

    case 3:
        frontDx = 0;
        frontDy = 1;
        rearDx = 0;
        rearDy = 1;
        updateSpin(rearTile, rearAt);
        moveFrontPoint(1);
        break;

    case 4:
        moveFrontPoint(1);
        moveRearPoint(1);
        break;

    case 5:
        moveFrontPoint(1);
        moveRearPoint(1);
        break;
    }
}

/**
 * Moves the rear line's second endpoint one step forward or back by rearDx and rearDy. Only the
 * sign of dir matters.
 */
private void moveRearPoint(int dir)
{
    if(dir == 0)
        return;
    if(dir < 0)
    {
        rearLineX2 -= rearDx;
        rearLineY2 -= rearDy;
    } else
    {
        rearLineX2 += rearDx;
        rearLineY2 += rearDy;
    }
}

private void moveFrontPoint(int dir)
{
    if(dir == 0)
        return;
    if(dir < 0)
    {
        frontLineX2 -= frontDx;
        frontLineY2 -= frontDy;
    } else
    {
        frontLineX2 += frontDx;
        frontLineY2 += frontDy;
    }
}

/**
 * Runs once per setPose call. When not already jittering and past spinTimer, it picks a random
 * direction of -1, 0 or 1 and keeps it until pos passes spinTimer + spinPeriod. It then schedules
 * the next start randomDuration ahead. With both fields at 0, the first call jitters for one frame
 * and reschedules straight away.
 */
private void updateSpin(byte tile, int pos)
{
    if(!spinning && spinTimer < pos)
    {
        spinDir = RaceScene.abs(world.random.nextInt() % 3) - 1;
        spinning = true;
    }
    if(spinning)
        moveRearPoint(spinDir);
    if(spinTimer + spinPeriod < pos)
    {
        // randomDuration writes randomPeriod as a side effect, so the period must be read after
        // this call.
        spinTimer = pos + randomDuration(tile);
        spinPeriod = randomPeriod;
        spinning = false;
    }
}

private void updateFlip(byte tile, int pos)
{
    if(!flipping && flipTimer < pos)
    {
        flipDir = RaceScene.abs(world.random.nextInt() % 3) - 1;
        flipping = true;
    }
    if(flipping)
        moveFrontPoint(flipDir);
    if(flipTimer + flipPeriod < pos)
    {
        flipTimer = pos + randomDuration(tile);
        flipPeriod = randomPeriod;
        flipping = false;
    }
}

/**
 * Same values computeRiderY adds as yOffset for each tilt pose. Airborne states apply half of
 * them.
 */
private int getLeanOffset(int poseIndex)
{
    if(world.posesSubstituted)
        poseIndex = world.substitutePose(poseIndex);
    switch(poseIndex)
    {
    case 1:
        return 4;

    case 2:
        return 8;

    case 24:
    case 0:
    default:
        return 0;

    case 25:
        return 5;

    case 22:
        return 3;

    case 3:
        return 6;

    case 23:
        return 6;

    case 4:
        return 9;
    }
}

private int getLiftOffset(int poseIndex)
{
    if(world.posesSubstituted)
        poseIndex = world.substitutePose(poseIndex);
    switch(poseIndex)
    {
    case 0:
    default:
        return 0;

    case 1:
        return -1;

    case 2:
        return -4;

    case 24:
    case 25:
        return -2;

    case 22:
        return 5;

    case 3:
        return 11;

    case 23:
        return 13;

    case 4:
        return 20;
    }
}

/**
 * The result, shifted left by 8, is the length of terrain drawn under the rider; for example 45
 * gives 11520, or 45 pixels.
 */
private int getBaseAngle(int poseIndex)
{
    if(world.posesSubstituted)
        poseIndex = world.substitutePose(poseIndex);
    switch(poseIndex)
    {
    case 25:
        return 42;

    case 1:
        return 43;

    case 2:
        return 41;

    case 3:
        return 46;

    case 4:
        return 41;

    case 24:
        return 44;

    case 22:
        return 44;

    case 0:
    case 23:
    default:
        return 45;
    }
}

/**
 * Scales the angle by 100/256 and picks a pose by bands. For example, 2880 gives 1125 and pose 24,
 * 5760 gives 2250 and pose 1, and 11520 gives 4500 and pose 2. Scaled values of ±5625 or beyond
 * (rotation ±14400) match no band and keep pose 0.
 */
private int angleToPose(int angle)
{
    int pose = 0;
    int scaled = (angle * 100) >> 8;
    if(angle < 0 && scaled > -563)
        pose = 0;
    else
    if(angle < 0 && scaled > -1687)
        pose = 22;
    else
    if(angle < 0 && scaled > -2812)
        pose = 3;
    else
    if(angle < 0 && scaled > -3938)
        pose = 23;
    else
    if(angle < 0 && scaled > -5625)
        pose = 4;
    else
    if(angle >= 0 && scaled < 563)
        pose = 0;
    else
    if(angle > 0 && scaled < 1687)
        pose = 24;
    else
    if(angle > 0 && scaled < 2812)
        pose = 1;
    else
    if(angle > 0 && scaled < 3938)
        pose = 25;
    else
    if(angle > 0 && scaled < 5625)
        pose = 2;
    return pose;
}

/**
 * Chooses ranges by tile group, then draws both values uniformly with the ends included. For
 * example, tiles 1..12 give a period of 512..1280 and a returned duration of 6400..14080.
 */
private int randomDuration(byte tile)
{
    int maxDuration;
    int minDuration;
    int minPeriod;
    int maxPeriod;
    switch(tile)
    {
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
        minPeriod = 256;
        maxPeriod = 512;
        minDuration = 2560;
        maxDuration = 5120;
        break;

    case 25:
    case 26:
    case 44:
        minPeriod = 512;
        maxPeriod = 768;
        minDuration = 5120;
        maxDuration = 7680;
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
        minPeriod = 512;
        maxPeriod = 768;
        minDuration = 5120;
        maxDuration = 7680;
        break;

    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
        minPeriod = 512;
        maxPeriod = 768;
        minDuration = 5120;
        maxDuration = 7680;
        break;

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
        minPeriod = 512;
        maxPeriod = 1280;
        minDuration = 6400;
        maxDuration = 14080;
        break;

    default:
        minPeriod = 512;
        maxPeriod = 768;
        minDuration = 5120;
        maxDuration = 7680;
        break;
    }
    randomPeriod = minPeriod + (RaceScene.abs(world.random.nextInt()) % ((maxPeriod - minPeriod) + 1));
    return minDuration + (RaceScene.abs(world.random.nextInt()) % ((maxDuration - minDuration) + 1));
}

/**
 * Returns low friction below lowLimit, high friction above highLimit, and the middle value between
 * them. For example, tile 27 at velocity 1200 gives 12. Tiles 13..24 have highLimit 0, so any
 * velocity from 500 up gets 150. Unlisted tiles give 0.
 */
private int getFriction(byte tile, int spd)
{
    int result = 0;
    int lowLimit = 0;
    int highLimit = 0;
    int highFriction = 0;
    int midFriction = 0;
    int lowFriction = 0;
    switch(tile)
    {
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
        midFriction = 115;
        highLimit = 2000;
        lowLimit = 500;
        highFriction = 200;
        lowFriction = 30;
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
        midFriction = 95;
        highLimit = 0;
        lowLimit = 500;
        highFriction = 150;
        lowFriction = 40;
        break;

    case 25:
    case 26:
    case 44:
        midFriction = 7;
        highLimit = 2000;
        lowLimit = 1000;
        highFriction = 10;
        lowFriction = 5;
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
        midFriction = 12;
        highLimit = 2000;
        lowLimit = 1000;
        highFriction = 20;
        lowFriction = 5;
        break;

    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
        midFriction = 6;
        highLimit = 2000;
        lowLimit = 500;
        highFriction = 10;
        lowFriction = 3;
        break;

    default:
        break;
    }
    if(spd < lowLimit)
        result = lowFriction;
    else
    if(spd > highLimit)
        result = highFriction;
    else
        result = midFriction;
    return result;
}

/**
 * Picks a tilt pose from the front-minus-rear height gap and returns the screen Y for the average
 * height. For example, front 3000, rear 1000 and speed 1536 give pose 24 and 154 - 6 - 7 = 141. A
 * gap larger than 11520 either way matches no band, so poseIndex keeps its previous value.
 */
private int computeRiderY()
{
    int yOffset = 0;
    int diff = frontHeight - rearHeight;
    int scaled = diff * 100;
    int negScaled = -scaled;
    if(diff == 0)
    {
        poseIndex = 0;
        yOffset = 0;
    } else
    if(diff > 0)
    {
        if(scaled <= 76800)
        {
            poseIndex = 0;
            yOffset = 0;
        } else
        if(scaled <= 230400)
        {
            poseIndex = 24;
            yOffset = 0;
        } else
        if(scaled <= 407040)
        {
            poseIndex = 1;
            yOffset = 4;
        } else
        if(scaled <= 629760)
        {
            poseIndex = 25;
            yOffset = 5;
        } else
        if(scaled <= 1152000)
        {
            poseIndex = 2;
            yOffset = 8;
        }
    } else
    if(negScaled <= 76800)
    {
        poseIndex = 0;
        yOffset = 0;
    } else
    if(negScaled <= 230400)
    {
        poseIndex = 22;
        yOffset = 3;
    } else
    if(negScaled <= 407040)
    {
        poseIndex = 3;
        yOffset = 6;
    } else
    if(negScaled <= 629760)
    {
        poseIndex = 23;
        yOffset = 6;
    } else
    if(negScaled <= 1152000)
    {
        poseIndex = 4;
        yOffset = 9;
    }
    return 154 - (speed >>> 8) - ((rearHeight + frontHeight) / 2 >>> 8) + yOffset;
}

/**
 * Advances every other call: each advance resets the timer to 1. The wheel frame cycles through
 * 18, 15, 16 and 17 by actionStep % 4 and drifts 5 pixels right per step. Starting from -1, the
 * first advance shows frame 18 at screenX + 9.
 */
public void animateSprite()
{
    if(--actionTimer < 0)
    {
        actionTimer = 1;
        actionStep++;
        int dx = 0;
        int dy = 0;
        switch(actionStep % 4)
        {
        case 0:
            dx = -12;
            dy = -21;
            wheelImage = 18;
            break;

        case 1:
            dx = -6;
            dy = -15;
            wheelImage = 15;
            break;

        case 2:
            dx = -4;
            dy = -19;
            wheelImage = 16;
            break;

        default:
            dx = -10;
            dy = -18;
            wheelImage = 17;
            break;
        }
        wheelX = screenX + 21 + dx + (actionStep * 5);
        wheelY = riderY + 52 + dy;
    }
}

/**
 * Same two-call rhythm as animateSprite, with the frame order rotated and the wheel starting 30
 * pixels further right and 2 pixels higher.
 */
public void animateSpriteAlt()
{
    if(--actionTimer < 0)
    {
        actionTimer = 1;
        actionStep++;
        int dx = 0;
        int dy = 0;
        switch(actionStep % 4)
        {
        case 0:
            dx = -12;
            dy = -21;
            wheelImage = 16;
            break;

        case 1:
            dx = -6;
            dy = -15;
            wheelImage = 17;
            break;

        case 2:
            dx = -4;
            dy = -19;
            wheelImage = 18;
            break;

        default:
            dx = -10;
            dy = -18;
            wheelImage = 15;
            break;
        }
        wheelX = screenX + 51 + dx + (actionStep * 5);
        wheelY = riderY + 50 + dy;
    }
}

/**
 * Advances actionStep once every 11 calls, because the timer runs from 10 down through -1.
 */
public void tickTimer()
{
    if(--actionTimer < 0)
    {
        actionTimer = 10;
        actionStep++;
    }
}

/**
 * Frames for steps 0 to 2 are distinct, and every later step keeps frame 8. State 11 waits until
 * actionStep passes 3.
 */
public void animateEffectA()
{
    if(--actionTimer < 0)
    {
        actionTimer = 1;
        actionStep++;
        switch(actionStep)
        {
        case 0:
            effectImage = 5;
            effectX = -4;
            effectY = -5;
            break;

        case 1:
            effectImage = 6;
            effectX = -24;
            effectY = 1;
            break;

        case 2:
            effectImage = 7;
            effectX = -7;
            effectY = 17;
            break;

        default:
            effectImage = 8;
            effectX = 5;
            effectY = 22;
            break;
        }
    }
}

public void animateEffectB()
{
    if(--actionTimer < 0)
    {
        actionTimer = 1;
        actionStep++;
        switch(actionStep)
        {
        case 0:
            effectImage = 9;
            effectX = 13;
            effectY = -2;
            break;

        case 1:
            effectImage = 10;
            effectX = 20;
            effectY = 2;
            break;

        case 2:
            effectImage = 11;
            effectX = 30;
            effectY = 16;
            break;

        default:
            effectImage = 12;
            effectX = 35;
            effectY = 24;
            break;
        }
    }
}

/**
 * Picks a pair of sprites by velocity band: 0..500 shows none, 501..1000 shows nothing and 8,
 * 1001..1500 shows 8 and 9, and 1501..2000 shows 9 and 10. It alternates between the pair every 4
 * calls. Negative velocity truncates to band 0.
 */
public void updateOverlay()
{
    int firstSprite;
    int secondSprite;
    switch(scale(velocity, 2000, 4))
    {
    case 1:
        firstSprite = -1;
        secondSprite = 8;
        break;

    case 2:
        firstSprite = 8;
        secondSprite = 9;
        break;

    case 3:
        firstSprite = 9;
        secondSprite = 10;
        break;

    default:
        firstSprite = -1;
        secondSprite = -1;
        break;
    }
    if(--frameDelay < 0)
    {
        frameDelay = 3;
        if(++frameIndex > 1)
            frameIndex = 0;
        switch(frameIndex)
        {
        default:
            overlayIndex = secondSprite;
            break;

        case 0:
            overlayIndex = firstSprite;
            break;
        }
    }
}

/**
 * Dividing by max + 1 keeps val == max inside the top band: 2000 * 4 / 2001 gives 3, not 4.
 */
private int scale(int val, int max, int factor)
{
    return (val * factor) / (max + 1);
}

// Keeps the limits of the tiles ahead cached, shifting them as the track index
// advances, and returns the lowest limit of the current and next three tiles.
public int sampleSurface(int pos, int speed)
{
    // The tile lookup runs on every call, even when the cached result is returned.
    byte id = world.tileTypeAtCar(pos - 7680, speed, this);
    int idx = trackIndex;
    int m = mode;
    if(lastIndex == idx && lastMode == m)
        return cachedSurface;
    if(lastIndex + 1 == idx)
    {
        lastIndex = idx;
        // Indices wrap at the end of the track. For example, with tileCount 10 and idx 8, the
        // tiles ahead are 9, 0, 1 and 2.
        int ahead1 = idx + 1;
        if(ahead1 >= world.tileCount)
            ahead1 %= world.tileCount;
        int ahead2 = ahead1 + 1;
        if(ahead2 >= world.tileCount)
            ahead2 %= world.tileCount;
        int ahead3 = ahead2 + 1;
        if(ahead3 >= world.tileCount)
            ahead3 %= world.tileCount;
        int ahead4 = ahead3 + 1;
        if(ahead4 >= world.tileCount)
            ahead4 %= world.tileCount;
        if(lastMode != m)
        {
            int oldD = sampleD;
            sampleC = sampleG;
            sampleD = sampleH;
            sampleF = oldD;
            sampleG = sampleE;
            sampleA = toHeight(id);
            if(m == 1)
            {
                // Mode 1 makes frontTiles the active row and backTiles the other; any other mode
                // swaps them.
                sampleB = toHeight(world.frontTiles[ahead1]);
                sampleE = toHeight(world.frontTiles[ahead4]);
                sampleH = toHeight(world.backTiles[ahead4]);
            } else
            {
                sampleB = toHeight(world.backTiles[ahead1]);
                sampleE = toHeight(world.backTiles[ahead4]);
                sampleH = toHeight(world.frontTiles[ahead4]);
            }
        } else
        {
            // Plain shift: the old one-ahead value becomes the current tile, and only the fourth
            // tile ahead is looked up.
            sampleA = sampleB;
            sampleB = sampleC;
            sampleC = sampleD;
            sampleD = sampleE;
            sampleF = sampleG;
            sampleG = sampleH;
            if(m == 1)
            {
                sampleE = toHeight(world.frontTiles[ahead4]);
                sampleH = toHeight(world.backTiles[ahead4]);
            } else
            {
                sampleE = toHeight(world.backTiles[ahead4]);
                sampleH = toHeight(world.frontTiles[ahead4]);
            }
        }
        lastMode = m;
    } else
    if(lastIndex == idx)
    {
        lastIndex = idx;
        int ahead1 = idx + 1;
        if(ahead1 >= world.tileCount)
            ahead1 %= world.tileCount;
        int ahead2 = ahead1 + 1;
        if(ahead2 >= world.tileCount)
            ahead2 %= world.tileCount;
        int ahead3 = ahead2 + 1;
        if(ahead3 >= world.tileCount)
            ahead3 %= world.tileCount;
        int ahead4 = ahead3 + 1;
        if(ahead4 >= world.tileCount)
            ahead4 %= world.tileCount;
        // Only the mode changed: swap the two lanes
        int oldC = sampleC;
        int oldD = sampleD;
        int oldE = sampleE;
        sampleC = sampleF;
        sampleD = sampleG;
        sampleE = sampleH;
        sampleF = oldC;
        sampleG = oldD;
        sampleH = oldE;
        sampleA = toHeight(id);
        if(m == 1)
            sampleB = toHeight(world.frontTiles[ahead1]);
        else
            sampleB = toHeight(world.backTiles[ahead1]);
        lastMode = m;
    } else
    {
        // Any other index change, including the first call, reloads everything. The other row is
        // loaded only in state 0; otherwise F to H keep stale values.
        lastIndex = idx;
        sampleA = toHeight(id);
        int ahead1 = idx + 1;
        if(ahead1 >= world.tileCount)
            ahead1 %= world.tileCount;
        int ahead2 = ahead1 + 1;
        if(ahead2 >= world.tileCount)
            ahead2 %= world.tileCount;
        int ahead3 = ahead2 + 1;
        if(ahead3 >= world.tileCount)
            ahead3 %= world.tileCount;
        int ahead4 = ahead3 + 1;
        if(ahead4 >= world.tileCount)
            ahead4 %= world.tileCount;
        if(m == 1)
        {
            sampleB = toHeight(world.frontTiles[ahead1]);
            sampleC = toHeight(world.frontTiles[ahead2]);
            sampleD = toHeight(world.frontTiles[ahead3]);
            sampleE = toHeight(world.frontTiles[ahead4]);
            if(state == 0)
            {
                sampleF = toHeight(world.backTiles[ahead2]);
                sampleG = toHeight(world.backTiles[ahead3]);
                sampleH = toHeight(world.backTiles[ahead4]);
            }
        } else
        {
            sampleB = toHeight(world.backTiles[ahead1]);
            sampleC = toHeight(world.backTiles[ahead2]);
            sampleD = toHeight(world.backTiles[ahead3]);
            sampleE = toHeight(world.backTiles[ahead4]);
            if(state == 0)
            {
                sampleF = toHeight(world.frontTiles[ahead2]);
                sampleG = toHeight(world.frontTiles[ahead3]);
                sampleH = toHeight(world.frontTiles[ahead4]);
            }
        }
        lastMode = m;
    }
    // The cap is the lowest limit among the current tile and the next three in the active row. For
    // example, 1980, 2000, 1399 and 2000 give 1399.
    int limit = sampleB;
    if(limit > sampleC)
        limit = sampleC;
    if(limit > sampleD)
        limit = sampleD;
    if(limit > sampleA)
        limit = sampleA;
    if(state == 0)
    {
        int laneMin = sampleC;
        if(laneMin > sampleD)
            laneMin = sampleD;
        if(laneMin > sampleE)
            laneMin = sampleE;
        int otherLaneMin = sampleF;
        if(otherLaneMin > sampleG)
            otherLaneMin = sampleG;
        if(otherLaneMin > sampleH)
            otherLaneMin = sampleH;
        // Only in state 0: if the other row's lowest limit ahead is higher than this row's,
        // pitchTarget becomes the bound that update's steering then moves speed toward. Otherwise
        // the target is left unchanged.
        if(otherLaneMin > laneMin)
            if(m == 0)
                pitchTarget = pitchUp;
            else
                pitchTarget = pitchDown;
    }
    return limit;
}

public void refreshSurface()
{
    cachedSurface = sampleSurface(frontPos, speed);
}

/**
 * Maps a tile type to a velocity limit. Most types give about 2000, while types 27, 28, 30 and 32
 * give 1299 to 1499; the result is reduced by heightOffset.
 */
private int toHeight(byte id)
{
    int h = 0;
    switch(id)
    {
    case 27:
        h = 1399;
        break;

    case 28:
        h = 1499;
        break;

    case 30:
        h = 1299;
        break;

    case 32:
        h = 1499;
        break;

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
        h = 1980;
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
        h = 1985;
        break;

    case 25:
    case 26:
    case 44:
        h = 2000;
        break;

    case 29:
    case 31:
    case 33:
    case 34:
    case 35:
    case 36:
    case 37:
        h = 2000;
        break;

    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
        h = 2000;
        break;

    default:
        h = 2000;
        break;
    }
    return h - heightOffset;
}

public void countdown()
{
    actionTimer--;
}

public void beginFinish()
{
    // For example, frameCount 600 gives a target of 30000. With maxDistance 1000000 and distance
    // 800000 the finish extrapolates to 37500; the long math keeps 30000 * 1000000 from
    // overflowing.
    int target = world.frameCount * 50;
    // State 20 makes this one-shot; later calls leave finishTime alone.
    if(state == 20)
        return;
    state = 20;
    // A rider that has covered no distance cannot be extrapolated and finishes last.
    if(distance >= world.maxDistance)
        finishTime = target;
    else
    if(distance > 0)
        finishTime = (int)Math.min((long)target * world.maxDistance / distance, Integer.MAX_VALUE);
    else
        finishTime = Integer.MAX_VALUE;
}

}
