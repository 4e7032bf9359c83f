/*
 * Runs a side-scrolling bike race between the player's rider and three rivals on a looping track
 * made of 6144-unit tiles. Level text and images come in through loadResource and loadLevel. These
 * build the front and back tile rows, the minimap segments and a random road tile pattern, and
 * tileTypeAtCar, tileTypeAt and sineValue expose that track as public lookups. update steps a byte
 * state machine once per frame (6 reset, 7 wipe open, 1 countdown, 2 racing, 8 wipe close, 9
 * message, 5 finished), and render draws the layers that belong to the current state. Key handlers
 * steer only the player, and scrollPos, in 1/256-pixel units, positions every drawn layer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceScene {

  /**
   * Sets the view position for every layer. Pixels are scrollPos >>> 8, so 256 units move the
   * scene one pixel.
   */
  public void setScrollPos(int v) {
    scrollPos = v;
  }

  /**
   * Drops the current road image set; loadResource(0) loads the set for the new index.
   */
  public void setLevelIndex(int v) {
    levelIndex = v;
    roadImages = null;
  }

  /**
   * Builds four riders with cars[0] as the player, which is the only one marked grounded and
   * autoScroll, and starts sortedCars in index order. Level data, images and buffers stay null
   * until loadResource and reloadLevel run. The static curve table is refilled on each
   * construction.
   */
  public RaceScene(GameController game) {

    lapCount = 0;
    posesSubstituted = false;
    practice = false;
    wipeTop = 0;
    wipeBottom = 0;
    wipeTimer = 0;
    exitTimer = 0;
    timeLimit = 0;
    levelIndex = 0;
    trackBuffer = null;
    trackBufferGraphics = null;
    bgBuffer = null;
    bgBufferGraphics = null;
    frontTiles = null;
    backTiles = null;
    tileCount = 0;
    maxDistance = 0;
    speedFactor = 3;
    segmentCount = 0;
    phaseTimer = 5;
    phase = 0;
    animTimer = 7;
    animFrame = 0;
    countdownStage = 0;
    countdownTimer = 0;
    tileTypes = null;
    started = false;
    selectedItem = -1;
    paused = false;
    // While it keeps this value, the clock test in updateHud passes for any frame count, so the
    // time digits are recomputed on every call.
    lastDisplayFrame = -0x7fffffff;
    scoreTick = 0;
    speedTick = 0;
    rankTick = 0;
    warningTimer = 0;
    tileWidth = 24;
    minimapMarkers = new int[5][4];
    tileResult = 0;
    tileIndex = 0;
    rivalBikes = new byte[3];
    lastStripColumn = -100;
    visibleTiles = 9;
    roadTop = 69;
    // 9 tiles of 24 px give a 216 px strip, wider than the 176 px screen by more than one column.
    stripWidth = visibleTiles * tileWidth;
    stripHeight = 127;



    this.game = game;
    state = 0;
    cars = new Rider[4];
    cars[0] = new Rider(this);
    cars[0].grounded = true;
    cars[0].autoScroll = true;
    cars[1] = new Rider(this);
    cars[1].grounded = false;
    cars[1].autoScroll = false;
    cars[2] = new Rider(this);
    cars[2].grounded = false;
    cars[2].autoScroll = false;
    cars[3] = new Rider(this);
    cars[3].grounded = false;
    cars[3].autoScroll = false;
    player = cars[0];
    sortedCars = new Rider[4];
    sortedCars[0] = cars[0];
    sortedCars[1] = cars[1];
    sortedCars[2] = cars[2];
    sortedCars[3] = cars[3];
    random = new Random();
    initStaticTables();
  }

  /**
   * Returns every rider to distance and trackPos 0 with its own start speed, pitch and push
   * values. counter, heightOffset and pushPower are assigned after reset(), so these values
   * override anything reset() gives them. heightOffset is 0 on difficulty 1 and 500 on any other.
   */
  private void resetRace() {
    phase = 0;
    lastSpeedLevel = 0;
    int startOffset;
    if (SaveData.difficulty == 1) {
      startOffset = 0;
    } else {
      startOffset = 500;
    }
    scrollPos = 0;
    cars[0].distance = 0;
    cars[0].trackPos = 0;
    cars[0].speed = 1536;
    cars[0].pitchTarget = cars[1].speed;
    cars[0].pitchUp = 14464;
    cars[0].pitchDown = 5888;
    cars[0].reset();
    cars[0].heightOffset = startOffset;
    cars[0].pushPower = 80;
    cars[0].holdingButton = false;
    cars[1].distance = 0;
    cars[1].trackPos = 0;
    cars[1].speed = 7253;
    cars[1].pitchTarget = 3712;
    cars[1].pitchUp = 12352;
    cars[1].pitchDown = 3712;
    cars[1].reset();
    cars[1].counter = 0;
    cars[1].heightOffset = startOffset;
    cars[1].pushPower = 120;
    cars[1].holdingButton = false;
    cars[2].distance = 0;
    cars[2].trackPos = 0;
    cars[2].speed = 12970;
    cars[2].pitchTarget = 14464;
    cars[2].pitchUp = 14464;
    cars[2].pitchDown = 5888;
    cars[2].reset();
    cars[2].counter = 11;
    cars[2].heightOffset = startOffset;
    cars[2].pushPower = 120;
    cars[2].holdingButton = false;
    cars[3].distance = 0;
    cars[3].trackPos = 0;
    cars[3].speed = 18688;
    cars[3].pitchTarget = 16576;
    cars[3].pitchUp = 16576;
    cars[3].pitchDown = 8064;
    cars[3].reset();
    cars[3].counter = 22;
    cars[3].heightOffset = startOffset;
    cars[3].pushPower = 120;
    cars[3].holdingButton = false;
    player = cars[0];
    // In practice only the player runs. Rivals are hidden in state 20, which keeps checkFinish
    // from finishing them and resolveCarCollisions from testing them.
    if (practice) {
      cars[0].visible = true;
      cars[0].state = 0;
      cars[1].visible = false;
      cars[1].state = 20;
      cars[2].visible = false;
      cars[2].state = 20;
      cars[3].visible = false;
      cars[3].state = 20;
    } else {
      cars[0].visible = true;
      cars[0].state = 0;
      cars[1].visible = true;
      cars[1].state = 19;
      cars[2].visible = true;
      cars[2].state = 19;
      cars[3].visible = true;
      cars[3].state = 19;
      // The speeds set above are 18688, 12970, 7253 and 1536 for cars 3 to 0. The sort therefore
      // puts cars[3] first and the player last, and render paints the player over the rivals.
      sortCarsByPosition();
    }
    // resetTimers zeroes frameCount and elapsedMs. initMinimapMarkers puts all four markers back
    // on segment 0, or leaves them as they are if the segment arrays are null.
    resetTimers();
    initMinimapMarkers();
  }

  private static void initStaticTables() {
    fillSineTable();
  }

  /**
   * Input is acted on only while racing (state 2). RIGHT and FIRE both raise pushPower to 220; only
   * FIRE also sets holdingButton.
   */
  public void handleKeyPress(int key) {
    switch (state) {
      case 2:
        switch (key) {
          case Canvas.UP:
            player.turnDir = 1;
            break;

          case Canvas.LEFT:
            player.slopeOffset = -90;
            break;

          case Canvas.RIGHT:
            player.pushPower = 220;
            break;

          case Canvas.DOWN:
            player.turnDir = -1;
            break;

          case Canvas.FIRE:
            player.pushPower = 220;
            player.holdingButton = true;
            break;
        }
    }
  }

  /**
   * The cases fall through. Releasing UP also runs case DOWN, then the pushPower reset after the
   * switch. Releasing LEFT clears slopeOffset, then does everything case FIRE does. Releasing RIGHT
   * or DOWN resets pushPower to 80. Other keys change nothing.
   */
  public void handleKeyRelease(int key) {
    if (state == 2) {
      switch (key) {
        case Canvas.UP:
          player.turnDir = 0;

        case Canvas.DOWN:
          player.turnDir = 0;
          break;

        case Canvas.LEFT:
          player.slopeOffset = 0;

        case Canvas.FIRE:
          player.pushPower = 80;
          player.holdingButton = false;
          return;

        case Canvas.RIGHT:
          break;

        default:
          return;
      }
      player.pushPower = 80;
    }
  }

  public final void resume() {
    paused = false;
  }

  public final void pause() {
    paused = true;
  }

  /**
   * States 1, 2, 7 and 8 draw the same stack from back to front: sky and ground, the scenery
   * strip, road tiles, riders in sortedCars order (later ones cover earlier ones), then the HUD
   * and minimap markers. State 1 adds the countdown image under the HUD. States 7 and 8 add the
   * wipe bars on top. State 9 draws only the message screen, and any other state draws nothing.
   */
  public final void render(Graphics g) {

    switch (state) {
      case 0:
        break;

      case 1:
        drawBackground(g);
        drawScenery(g);
        drawRoadTiles(g);
 
        for (int i = 0; i < 4; i++) {
          sortedCars[i].paint(g);
        }

        drawCountdown(g);
        drawHud(g);
        drawPlayerIndicators(g);
        break;

      case 2:
        drawBackground(g);
        drawScenery(g);
        drawRoadTiles(g);
        
        for (int i = 0; i < 4; i++) {
          sortedCars[i].paint(g);
        }

        drawHud(g);
        drawPlayerIndicators(g);
        break;

      case 7:
      case 8:
        drawBackground(g);
        drawScenery(g);

        drawRoadTiles(g);
        
        for (int i = 0; i < 4; i++) {
          sortedCars[i].paint(g);
        }

        drawHud(g);
        drawPlayerIndicators(g);

        g.setColor(0x881111);

        // The bars cover rows 0 to wipeTop and wipeBottom to the screen bottom. After
        // startWipeOpen (111 and 109) they overlap and hide all 220 rows. Each wipe step moves
        // both edges by 8 rows, and a bar is skipped once its height is no longer positive.
        int y = wipeTop + 1;
        if (y > 0) {
          g.fillRect(0, 0, 176, y); 
        }

        y = 220 - wipeBottom + 1;
        if (y > 0) {
          g.fillRect(0, wipeBottom, 176, y); 
        }

        break;

      case 9:
        renderMessage(g);
        break;
    }
  }

  /**
   * Fills the screen with the wipe colour and centres string 144 at x = 88, half the 176 px width,
   * on row 104.
   */
  private void renderMessage(Graphics g) {
    g.setClip(0, 0, 176, 220);
    g.setColor(0x881111);
    g.fillRect(0, 0, 176, 220);
    game.font.drawText(game.resources.stringTable[144],
            88 - game.font.stringWidth(game.resources.stringTable[144]) / 2, 104, false, g);
  }

  /**
   * Refreshes the digit fields that drawHud reads: the clock on every call; score, speedLevel and
   * rank on every third call; and the two notice flags.
   */
  private void updateHud() {
    if ((lastDisplayFrame + 2) < frameCount) {
      // The clock counts 50 ms per frame, not the dt given to update. For example, frameCount 1234
      // gives 61700 ms: minutes 1, seconds 1, tenths 7, shown as 01:01.7. The clock reads zero
      // throughout the countdown (state 1).
      int elapsed = frameCount * 50;
      if (state == 1) {
        elapsed = 0;
      }
      minutes = elapsed / 60000;
      seconds = (elapsed % 60000) / 1000;
      tenths = (elapsed % 1000) / 100;
      minuteTens = minutes / 10;
      minuteOnes = minutes % 10;
      secondTens = seconds / 10;
      secondOnes = seconds % 10;
    }

    // Each tick counter is reset to 2 and fires when it is decremented below zero. The block
    // therefore runs on every third call, and the first time at once from 0. lastVelocity 1650
    // gives 1650 >> 4 = 103, split into the digits 1, 0 and 3; negative values show as 000.
    if (--scoreTick < 0) {
      scoreTick = 2;
      scoreValue = player.lastVelocity >> 4;
      if (state == 1) {
        scoreValue = 0;
      }
      if (scoreValue < 0) {
        scoreValue = 0;
      }
      scoreHundreds = scoreValue / 100;
      scoreTens = (scoreValue % 100) / 10;
      scoreOnes = scoreValue % 10;
    }

    if (--speedTick < 0) {
      speedTick = 2;
      // Counts whole track lengths (6144 times tileCount) covered beyond 2560 units of distance.
      // With 40 tiles a track length is 245760, so distance 250000 gives 247440 / 245760 = 1.
      // Below 2560 the quotient truncates toward zero and stays 0. Each change starts a 30-call
      // notice and plays a sound.
      speedLevel = (player.distance + 9728 - 12288) / (6144 * tileCount);
      if (lastSpeedLevel != speedLevel) {
        lastSpeedLevel = speedLevel;
        warningTimer = 30;
        refreshDisplay();
      }
    }

    if (--rankTick < 0) {
      rankTick = 2;
      // rank is 3 minus the number of rivals whose distance is strictly below the player's. So 0
      // means all three rivals are behind, and ties count against the player. drawHud uses rank as
      // the frame index into sprites[17].
      rank = 3;
      for (int i = 1; i < 4; i++) {
        if (cars[i].distance < cars[0].distance) {
          rank--;
        }
      }
    }

    // showingNotice stays true for as many calls as warningTimer holds, which is 30 after a
    // speedLevel change. flashTimer drives warningShown the same way.
    if (warningTimer > 0) {
      showingNotice = true;
      warningTimer--;
    } else {
      showingNotice = false;
    }

    if (flashTimer > 0) {
      warningShown = true;
      flashTimer--;
    } else {
      warningShown = false;
    }
  }

  private void refreshDisplay() {
    game.sound.playThirdSound();
  }

  /**
   * In practice only the player's marker is drawn, chosen by its bike with the same slot
   * mapping as updateMinimapMarkers.
   */
  private void drawPlayerIndicators(Graphics g) {
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image here.
    g.setClip(0, 0, 176, 220);
    g.drawImage(sprites[18], 111, 27, 20);
    g.drawImage(roadImages[2], 120, 18, 20);
    if (!practice) {
      // Slot k's marker sits at (row 3, row 4) of minimapMarkers. In a race all four slots are
      // drawn, with sprites 19 to 22.
      g.drawImage(sprites[19], minimapMarkers[3][0], minimapMarkers[4][0] , 20);
      g.drawImage(sprites[20], minimapMarkers[3][1], minimapMarkers[4][1], 20);
      g.drawImage(sprites[21], minimapMarkers[3][2], minimapMarkers[4][2], 20);
      g.drawImage(sprites[22], minimapMarkers[3][3], minimapMarkers[4][3], 20);
    } else {
      switch (player.bike) {
        case 0:
          g.drawImage(sprites[19], minimapMarkers[3][0], minimapMarkers[4][0], 20);
          break;

        case 1:
          g.drawImage(sprites[22], minimapMarkers[3][3], minimapMarkers[4][3], 20);
          break;

        case 2:
          g.drawImage(sprites[20], minimapMarkers[3][1], minimapMarkers[4][1], 20);
          break;

        case 3:
          g.drawImage(sprites[21], minimapMarkers[3][2], minimapMarkers[4][2], 20);
          break;
      }
    }

  }

  /**
   * Each digit is shown by clipping an 8x10 window and shifting the digit strip sprites[15] left
   * by digit times 8, so only that digit's cell lands in the window. For secondOnes 7 the strip is
   * drawn at 155 - 56 = 99, and its columns 56 to 63 appear at x 155 to 162. speedLevel and rank
   * use the same method with 5x7 cells from sprites[16] and sprites[17].
   */
  private void drawHud(Graphics g) {

    g.setClip(127, 2, 8, 10);
    g.drawImage(sprites[15], 127 - minuteTens * 8, 2, 20);
    g.setClip(135, 2, 8, 10);
    g.drawImage(sprites[15], 135 - minuteOnes * 8, 2, 20);
    g.setClip(147, 2, 8, 10);
    g.drawImage(sprites[15], 147 - secondTens * 8, 2, 20);
    g.setClip(155, 2, 8, 10);
    g.drawImage(sprites[15], 155 - secondOnes * 8, 2, 20);
    g.setClip(167, 2, 8, 10);
    g.drawImage(sprites[15], 167 - tenths * 8, 2, 20);

    // The score digits are hidden while the player rider is not visible.
    if (player.visible) {
      g.setClip(63, 13, 8, 10);
      g.drawImage(sprites[15], 63 - scoreHundreds * 8, 13, 20);
      g.setClip(71, 13, 8, 10);
      g.drawImage(sprites[15], 71 - scoreTens * 8, 13, 20);
      g.setClip(79, 13, 8, 10);
      g.drawImage(sprites[15], 79 - scoreOnes * 8, 13, 20);
    }

    g.setClip(3, 17, 5, 7);
    g.drawImage(sprites[16], 3 - speedLevel * 5, 17, 20);

    g.setClip(3, 3, 5, 7);
    g.drawImage(sprites[17], 3 - rank * 5, 3, 20);
    if (showingNotice) {
      g.setClip(0, 0, 176, 220);
      // When sprites has no entry 23, string 148 is drawn in its place.
      if (sprites.length > 23) {

        g.drawImage(sprites[23], 36, 53, 20);
      } else {
        game.font.drawText(game.resources.stringTable[148], 36, 53, false, g);
      }
    }
    if (warningShown) {
      g.setClip(0, 0, 176, 220);
      game.font.drawText(game.resources.stringTable[147], 36, 38, false, g);
    }
  }

  
  /**
   * enterRacing starts countdownStage at 7, and updateAnimations lowers it every 11 frames. Only
   * the even stages 6, 4, 2 and 0 show an image (sprites 14, 13, 12 and 11); the odd stages
   * between them leave the road clear.
   */
  private void drawCountdown(Graphics g) {
    g.setClip(0, 0, 176, 220);
    int spriteIdx = -1;

    switch (countdownStage) {
      case 0:
        spriteIdx = 11;
        break;
      case 2:
        spriteIdx = 12;
        break;
      case 4:
        spriteIdx = 13;
        break;
      case 6:
        spriteIdx = 14;
        break;
    }

    if (spriteIdx >= 0) {
      g.drawImage(sprites[spriteIdx], 63, 81, 20);
    }
  }

  /**
   * For Integer.MIN_VALUE the negation overflows and the result stays negative.
   */
  public static int abs(int val) {
    return val >= 0 ? val : -val;
  }
  
  /**
   * Needs roadImages from loadResource(0). Pre-renders two 216 px strips by repeating one image
   * every 24 px. trackBuffer (27 rows, roadImages[0]) is copied into the scenery strip by
   * drawStrip. bgBuffer (11 rows, roadImages[1]) is the ground band that drawBackground scrolls.
   */
  private final void createBuffers() {
    int bufWidth = visibleTiles * tileWidth;
    int bufHeight = 27;
    trackBuffer = Image.createImage(bufWidth, bufHeight);
    trackBufferGraphics = trackBuffer.getGraphics();
    bgBuffer = Image.createImage(visibleTiles * tileWidth, 11);
    bgBufferGraphics = bgBuffer.getGraphics();
    for (int x = 0; x < bufWidth; x += tileWidth) {
      trackBufferGraphics.drawImage(roadImages[0], x, 0, 20);
    }
    for (int x = 0; x < visibleTiles * tileWidth; x += tileWidth) {
      bgBufferGraphics.drawImage(roadImages[1], x, 0, 20);
    }
  }

  private final void drawBackground(Graphics g) {

    g.setClip(0, 0, 176, 220);
    // The far layer moves at one third of the scroll speed and repeats every 177 px. For scrollPos
    // 76800 the shift is 76800 / 3 >>> 8 = 100 px, so bgOffset is 77 and copies land at x -100 and
    // 77.
    int bgOffset = 177 - (((scrollPos * 1) / 3) >>> 8) % 177;
    int bgIndex;
    // animFrame cycles from 0 to 2 in updateAnimations and switches among roadImages 9, 10 and 11.
    // loadResource pads short image sets to 12, so these indices always exist.
    switch (animFrame) {
      case 0:
        bgIndex = 9;
        break;
      case 1:
        bgIndex = 10;
        break;
      default:
        bgIndex = 11;
        break;
    }

    for (int x = -177 + bgOffset; x <= 176; x += 177) {
      g.drawImage(roadImages[bgIndex], x, 26, 20);
    }

    // The ground band moves at full scroll speed. Shifting by pixel % 24 and starting 24 px to the
    // left works because bgBuffer repeats every 24 px and is 216 px wide. Pixel 30 gives 30 % 24 =
    // 6 and a draw at x -6.
    int groundOffset = 24 - ((scrollPos >>> 8) % 24);
    g.drawImage(bgBuffer, -24 + groundOffset, 196, 20);

    g.drawImage(sprites[2], 0, 0, 20);
    g.drawImage(sprites[0], 0, 207, 20);
    g.drawImage(sprites[1], 81, 210, 20);

    // Soft-key icons appear only while the controller reports the matching command as shown.
    if (game.leftCommandShown) {
      g.drawImage(game.icons[0], 3, 211, 20);
    }

    if (game.rightCommandShown) {
      g.drawImage(game.icons[1], 167, 211, 20);
    }

  }

  /**
   * Walks 24 px columns across the screen, starting one column left of the first visible one. Each
   * column reads tileTypes for the tile under it and wraps at tileCount. Pixel 100 gives startX
   * 20, first x -4 and starting tile 4. Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so image
   * bottoms sit on row 69 or row 115.
   */
  private void drawRoadTiles(Graphics g) {
    g.setClip(0, 0, 176, 220);
    int startX = 24 - ((scrollPos >>> 8) % 24);
    int tileIdx = ((scrollPos >>> 8) / 24) % tileCount;
    int imageIdx = 3;
    int yOffset = 0;
    for (int x = -24 + startX; x <= 176; x += 24) {
      int blockType = tileTypes[tileIdx];
      if (blockType == 4) {
        switch (phase) {
          case 1:
            blockType = 5;
            break;

          case 2:
            blockType = 6;
            break;
        }
      }
      // Type 4 is animated: phase 1 and 2 turn it into 5 and 6, which pick roadImages 7 and 8. For
      // any type outside 0 to 6, imageIdx and yOffset carry over from the previous column;
      // generateTileTypes produces only 0 to 4.
      switch (blockType) {
        case 0:
          imageIdx = -1;
          break;

        case 1:
          imageIdx = 3;
          yOffset = 69;
          break;

        case 2:
          imageIdx = 4;
          yOffset = 69;
          break;

        case 3:
          imageIdx = 5;
          yOffset = 69;
          break;

        case 4:
          imageIdx = 6;
          yOffset = 115;
          break;

        case 5:
          imageIdx = 7;
          yOffset = 115;
          break;

        case 6:
          imageIdx = 8;
          yOffset = 115;
          break;
      }
      if (imageIdx >= 0) {
        g.drawImage(roadImages[imageIdx], x, (yOffset + 0), 36);
      }
      tileIdx++;
      if (tileIdx >= tileCount) {
        tileIdx = 0;
      }
    }

  }

  /**
   * Parses the level layout again, then beginLevel enters state 6. The next update in state 6
   * resets the timers, saves records and opens the wipe toward the countdown.
   */
  public void restart() {
    reloadLevel();
    exitRequested = false;
    selectedItem = -1;
    beginLevel();
  }

  public void reloadLevel() {
    loadLevel(levelIndex);
    initMinimapMarkers();
  }

  /**
   * resume clears any pause so that the next update call runs the state 6 step.
   */
  private void beginLevel() {
    state = 6;
    resetRace();
    resume();
  }

  /**
   * Paused calls return before either clock advances. elapsedMs sums the real dt and is what
   * saveScore stores, while frameCount drives the on-screen clock.
   */
  public final void update(int dt) {
    if (paused) {
      return;
    }

    elapsedMs += dt;
    frameCount++;

    switch (state) {
      case 1:
        // The countdown ends when updateAnimations takes countdownStage below 0. Racing then
        // starts with phase 1 and frameCount 0, so the clock starts from zero.
        if (countdownStage < 0) {
          phase = 1;
          state = 2;
          frameCount = 0;
          break;
        }

        updateAnimations();
        break;

      case 2:
        // Collisions are resolved before the cars move, and paint order is re-sorted after. In
        // practice the rivals are neither moved nor sorted.
        resolveCarCollisions();
        cars[0].update();
        if (!practice) {
          cars[1].update();
          cars[2].update();
          cars[3].update();
          sortCarsByPosition();
        }
        
        // checkFinish returns 5 once the player passes maxDistance. The close wipe runs first.
        // State 9 then shows the message for 31 updates (exitTimer counts from 30 until it drops
        // below zero) before state 5.
        if (checkFinish() == 5) {
          game.canvas.clearCommands();
          nextState = 9;
          exitTimer = 30;
          startWipeClose();
        }

        onFrameStart();

        updateAnimations();
        updateHud();
        updateMinimapMarkers();
        break;

      // Nothing here leaves state 5, so onLevelFinished runs again on every update until the
      // controller moves on.
      case 5:
        game.onLevelFinished();
        exitRequested = true;
        break;

      // Runs for a single update: the timers restart, records are saved, and the open wipe starts
      // toward the countdown (nextState 1).
      case 6:
        resetTimers();
        started = true;
        game.saveRecords();
        nextState = 1;
        startWipeOpen();
        break;

      // With wipeTimer at 0 the edges move on every update. From 111 and 109 it takes 14 steps to
      // reach wipeTop -1 and wipeBottom 221, and the 15th update switches to nextState.
      case 7:
        if (--wipeTimer < 0) {
          wipeTimer = 0;
          if (wipeTop > 0 || wipeBottom < 220) {
            wipeTop -= 8;
            wipeBottom += 8;
          } else {
            state = nextState;
            if (state == 1) {
              enterRacing();
            }
          }
        }
        break;

      // From 0 and 220 the edges meet after 14 steps (112 and 108), and the next update switches
      // to nextState. enterRacing runs only when that state is 1.
      case 8:
        if (--wipeTimer < 0) {
          wipeTimer = 0;
          if (wipeTop < wipeBottom) {
            wipeTop += 8;
            wipeBottom -= 8;
          } else {
            state = nextState;
            if (state == 1) {
              enterRacing();
            }
          }
        }
        break;

      case 9:
        if (--exitTimer < 0) {
          state = 5;
        }
        break;
    }
  }

  private void startWipeClose() {
    wipeTop = 0;
    wipeBottom = 220;
    wipeTimer = 0;
    state = 8;
  }

  private void startWipeOpen() {
    wipeTop = 111;
    wipeBottom = 109;
    wipeTimer = 0;
    state = 7;
  }
  /**
   * Stage 7 with timer -1 makes the very first updateAnimations call drop to stage 6, which plays
   * the start sound at once. The HUD and markers are refreshed so that the first countdown frame
   * shows current values.
   */
  private void enterRacing() {
    state = 1;
    countdownStage = 7;
    countdownTimer = -1;
    phase = 0;
    if (!practice) {
      sortCarsByPosition();
    }
    updateHud();
    updateMinimapMarkers();
  }

  private void triggerRaceStart() {
    game.sound.playFirstSound();
  }


  /**
   * Rows of minimapMarkers for each slot: 0 the segment index, 1 the exclusive upper bound, 2 the
   * lower bound, 3 the marker x, 4 the marker y. All four slots start on segment 0. loadLevel
   * nulls the segment arrays and only loadResource(0) fills them again. The catch lets this run
   * while they are null, and minimapMarkers then keeps its earlier values.
   */
  private void initMinimapMarkers() {
    try {
      minimapMarkers[0][0] = 0;
      minimapMarkers[1][0] = segmentEnds[1];
      minimapMarkers[2][0] = segmentEnds[0];
      minimapMarkers[3][0] = segmentStarts[0] - 1;
      minimapMarkers[4][0] = segmentHeights[0] - 1;
      
      minimapMarkers[0][1] = 0;
      minimapMarkers[1][1] = segmentEnds[1];
      minimapMarkers[2][1] = segmentEnds[0];
      minimapMarkers[3][1] = segmentStarts[0] - 1;
      minimapMarkers[4][1] = segmentHeights[0] - 1;
      
      minimapMarkers[0][2] = 0;
      minimapMarkers[1][2] = segmentEnds[1];
      minimapMarkers[2][2] = segmentEnds[0];
      minimapMarkers[3][2] = segmentStarts[0] - 1;
      minimapMarkers[4][2] = segmentHeights[0] - 1;
      
      minimapMarkers[0][3] = 0;
      minimapMarkers[1][3] = segmentEnds[1];
      minimapMarkers[2][3] = segmentEnds[0];
      minimapMarkers[3][3] = segmentStarts[0] - 1;
      minimapMarkers[4][3] = segmentHeights[0] - 1;
    } catch (Exception e) {
    } 
  }

  /**
   * Bike-to-slot mapping is 0→0, 2→1, 3→2, 1→3, the same one drawPlayerIndicators uses. A car
   * still inside its slot's current segment keeps it; otherwise placeMinimapMarker searches. With 40
   * tiles, a lap is 6144 * 40 = 245760 units.
   */
  private void updateMinimapMarkers() {
    for (int i = 0; i < 4; i++) {
      // trackPos is folded into a single lap with %, so later laps reuse the same segment bounds;
      // pos is negative when trackPos is.
      int pos = cars[i].trackPos % (6144 * tileCount);
      switch (cars[i].bike) {
        case 0:
          if (pos < minimapMarkers[1][0] && pos >= minimapMarkers[2][0]) {
          break;
          }

          placeMinimapMarker(0, pos);
          break;

        case 1:
          if (pos < minimapMarkers[1][3] && pos >= minimapMarkers[2][3]) {
          break;
          }

          placeMinimapMarker(3, pos);
          break;

        case 2:
          if (pos < minimapMarkers[1][1] && pos >= minimapMarkers[2][1]) {
          break;
          }    

          placeMinimapMarker(1, pos);
          break;

        case 3:
          if (pos < minimapMarkers[1][2] && pos >= minimapMarkers[2][2]) {
          break;
          }
   
          placeMinimapMarker(2, pos);
          break;
      }
    }
  }

  /**
   * Tests only the segments just before and just after the slot's current one, both wrapping
   * around segmentCount. A match on the next segment overrides one on the previous, and if neither
   * fits, the slot drops to segment 0. Each segmentEnds entry is read as a segment's lower bound
   * and the following entry as its upper bound. With ends {0, 1000, 2000}, segment 0 and pos 1500:
   * the previous test wraps to segment 2 and fails, while next finds 1000 <= 1500 < 2000, so the
   * slot moves to segment 1.
   */
  private void placeMinimapMarker(int slot, int pos) {
    int prev = minimapMarkers[0][slot] - 1;
    int next = minimapMarkers[0][slot] + 1;
    int found = -1;

    if (prev < 0) {
      int last = segmentCount - 1;
      if (pos >= segmentEnds[last]) {
        found = last;
      }
    } else if (pos >= segmentEnds[prev] && pos < segmentEnds[prev + 1]) {

      found = prev;
    }

    if (next > segmentCount - 1) {
      int first = 0;
      if (pos < segmentEnds[first + 1]) {
        found = first;
      }
    } else if (pos >= segmentEnds[next]) {
      if (next > segmentCount - 2) {
        found = next;
      } else if (pos < segmentEnds[next + 1]) {
        found = next;
      }
    }

    if (found == -1) {
      found = 0;
    }
    minimapMarkers[0][slot] = found;
  
    // The last segment's upper bound wraps to segmentEnds[0].
    if ((found + 1) > (segmentCount - 1)) {
      minimapMarkers[1][slot] = segmentEnds[0];
    } else {
      minimapMarkers[1][slot] = segmentEnds[found + 1];
    }
  
    minimapMarkers[2][slot] = segmentEnds[found];
    minimapMarkers[3][slot] = segmentStarts[found] - 1;
    minimapMarkers[4][slot] = segmentHeights[found] - 1;
  }

  /**
   * Enables the player, plus each rival that is in state 0 to 3 and inside the screen window.
   * Every enabled pair is then tested once. A pair touches when half the difference of their
   * front-plus-rear height sums is at most 5120, their trackPos values differ by less than 12800,
   * and their speed fields differ by less than 2048.
   */
  private void resolveCarCollisions() {
    cars[0].enabled = true;

    for (int i = 1; i < 4; i++) {
      switch (cars[i].state) {
        case 0:
        case 1:
        case 2:
        case 3:
          // Subtraction binds tighter than >>, so this is (trackPos - scrollPos) >> 8, a screen x
          // in pixels; the window is -89 to 176.
          int absDelta = cars[i].trackPos - scrollPos >> 8;
          if (absDelta > -90 && absDelta < 177) {
            cars[i].enabled = true;
          } else {
            cars[i].enabled = false;
          }
          break;

        default:
          cars[i].enabled = false;
          break;
      }
    }

    for (int i = 0; i < 3; i++) {
      if (cars[i].enabled) {

        Rider a = cars[i];
        for (int j = i + 1; j < 4; j++) {
          if (cars[j].enabled) {

            Rider b = cars[j];

            if (abs((a.frontHeight + a.rearHeight - (b.frontHeight + b.rearHeight)) / 2) <= 5120) {
              int posDelta = a.trackPos - b.trackPos;
              if (abs(posDelta) < 12800) {
                int speedDelta = a.speed - b.speed;
                if (abs(speedDelta) < 2048) {
                  // When either rider's velocity exceeds 1650, both get opposite 1280 impulses and
                  // both fall, whatever their order.
                  if (b.velocity > 1650 || a.velocity > 1650) {

                    a.applyImpulse(0, 1280);
                    b.applyImpulse(0, -1280);
                    a.beginFall();
                    b.beginFall();

                  } else if (abs(posDelta) > 6400) {
                    if (posDelta > 0) {
                      if (b.velocity > 200) {
                        if (b.state != 0) {
                          b.beginFall();
                        } else {
                          // The random term adds 0 to velocity/2 to the first impulse argument.
                          // For b.velocity 600 and a.velocity 320 it lies in 0 to 300, plus 320 >>
                          // 4 = 20.
                          b.applyImpulse((abs(random.nextInt()) % ((b.velocity >> 1) + 1)) + (a.velocity >> 4), -1280);
                        }
                        a.beginFall();
                      } else {
                        b.applyImpulse((abs(random.nextInt()) % ((b.velocity >> 1) + 1)) + (a.velocity >> 1), -512);
                      }
                    } else if (a.velocity > 200) {
                      if (a.state != 0) {
                        a.beginFall();
                      } else {
                        a.applyImpulse((abs(random.nextInt()) % ((a.velocity >> 1) + 1)) + (a.velocity >> 4), 1280);
                      }
                      b.beginFall();
                    } else {
                      a.applyImpulse((abs(random.nextInt()) % ((a.velocity >> 1) + 1)) + (a.velocity >> 1), 512);
                    }
                  } else if (speedDelta > 0) {
                    a.applyImpulse((abs(random.nextInt()) % ((a.velocity >> 1) + 1)) + (a.velocity >> 4), 512);
                    b.applyImpulse((abs(random.nextInt()) % ((b.velocity >> 1) + 1)) + (b.velocity >> 4), -512);
                  } else {
                    a.applyImpulse((abs(random.nextInt()) % ((a.velocity >> 1) + 1)) + (a.velocity >> 4), -512);
                    b.applyImpulse((abs(random.nextInt()) % ((b.velocity >> 1) + 1)) + (b.velocity >> 4), 512);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Selection sort of the four riders into sortedCars by descending speed field. A later rider
   * replaces the current best only when it is strictly faster, so ties keep index order. cars
   * itself is not reordered.
   */
  private void sortCarsByPosition() {
    for (int i = 0; i < 4; i++) {
      sortedCars[i] = cars[i];
    }
    for (int i = 0; i < 3; i++) {

      int best = sortedCars[i].speed;
      int bestIdx = i;
      for (int j = i + 1; j < 4; j++) {
        if (best < sortedCars[j].speed) {
          best = sortedCars[j].speed;
          bestIdx = j;
        }
      }

      Rider tmp = sortedCars[i];
      sortedCars[i] = sortedCars[bestIdx];
      sortedCars[bestIdx] = tmp;
    }
  }

  /**
   * Outside the countdown, phase steps through 0, 1 and 2 every 6 calls, which animates road tile
   * type 4. During the countdown, the stage instead drops every 11 calls and plays a sound at
   * stages 6, 4, 2 and 0. animFrame cycles every 8 calls in every state. While racing, each
   * rider's animation is advanced according to its state, and states without a case, including 1,
   * clear overlayIndex.
   */
  private void updateAnimations() {
    if (state != 1) {
      if (--phaseTimer < 0) {

        phaseTimer = 5;
        if (++phase > 2) {
          phase = 0;
        }
      }
    } else if (--countdownTimer < 0) {
      countdownTimer = 10;
      countdownStage--;

      switch (countdownStage) {
        case 0:
          showCountdownGo();
          break;

        case 2:
          showCountdownSet();
          break;

        case 4:
          showCountdownReady();
          break;

        case 6:
          triggerRaceStart();
          break;
      }
    }

    if (--animTimer < 0) {
      animTimer = 7;
      if (++animFrame > 2) {
        animFrame = 0;
      }
    }

    if (state == 2) {
      for (int i = 0; i < 4; i++) {
        switch (cars[i].state) {
          case 0:
            cars[i].updateOverlay();
            break;

          case 2:
          case 3:
            cars[i].updateOverlay();
            break;

          case 8:
            cars[i].overlayIndex = -1;
            cars[i].animateSprite();
            break;

          case 9:
            cars[i].overlayIndex = -1;
            cars[i].animateSpriteAlt();
            break;

          case 11:
            cars[i].overlayIndex = -1;
            cars[i].animateEffectA();
            break;

          case 12:
            cars[i].overlayIndex = -1;
            cars[i].animateEffectB();
            break;

          case 14:
            cars[i].overlayIndex = -1;
            cars[i].tickTimer();
            break;

          case 19:
            cars[i].overlayIndex = -1;
            cars[i].countdown();
            break;

          default:
            cars[i].overlayIndex = -1;
            break;
        }
      }
    }
  }

  private void showCountdownGo() {
    game.sound.playSecondSound();
  }

  private void showCountdownSet() {
    game.sound.playStartSound();
  }

  private void showCountdownReady() {
    game.sound.playDefaultSound();
  }


  private void onLevelLoaded() {
  }

  private void resetTimers() {
    frameCount = 0;
    elapsedMs = 0;
    onLevelLoaded();
  }
  
  private void onFrameStart() {
  }

  /**
   * Rivals in state 20 (practice) never start finishing by distance, but the player's finish calls
   * beginFinish on all four. A rival past maxDistance gets beginFinish again on every frame until
   * the race ends. The return values 5 and 2 match the finished and racing state codes.
   */
  private byte checkFinish() {
    if (cars[1].distance >= maxDistance && cars[1].state != 20) {
      cars[1].beginFinish();
    }
    if (cars[2].distance >= maxDistance && cars[2].state != 20) {
      cars[2].beginFinish();
    }
    if (cars[3].distance >= maxDistance && cars[3].state != 20) {
      cars[3].beginFinish();
    }
    if (cars[0].distance >= maxDistance) {
      cars[0].beginFinish();
      cars[1].beginFinish();
      cars[2].beginFinish();
      cars[3].beginFinish();
      return 5;
    }

    return 2;
  }

  /**
   * Copies the real elapsed time (the sum of dt) and score into SaveData; the result is always
   * true.
   */
  public boolean saveScore() {
    SaveData.elapsedMs = elapsedMs;
    SaveData.score = score;
    return true;
  }

  /**
   * Maps poses 19 to 25 onto base poses 0 to 4 with the same pairing loadResource uses to pad a
   * short bike set (19-21 to 0, 22 to 3, 23 to 4, 24 to 1, 25 to 2). Other poses pass through
   * unchanged.
   */
  public int substitutePose(int pose) {
    int mapped = pose;
    switch (pose) {
      case 19:
      case 20:
      case 21:
        mapped = 0;
        break;

      case 22:
        mapped = 3;
        break;

      case 23:
        mapped = 4;
        break;

      case 24:
        mapped = 1;
        break;

      case 25:
        mapped = 2;
        break;
    }
    return mapped;
  }

  /**
   * Codes 0-6 each load one data or image set. Codes 1-6 skip the work when already loaded;
   * clearCaches forces a reload. Code 10 must come after 0 and 3-6: it gives each car the set for
   * its bike (0 to 3) and builds buffers from roadImages.
   */
  public void loadResource(int code) {
    switch (code) {
      case 0:
        // The loaded array holds the image bytes at [0] and the segment text at [1]. Each entry is
        // nulled once taken, so only the local still refers to it when System.gc runs.
        Object levelData[] = game.resources.loadLevel(levelIndex);
        String levelLines[] = (String[])levelData[1];
        levelData[1] = null;
        System.gc();
        parseSegments(levelLines);
        // The segment arrays exist from here on, so initMinimapMarkers now takes effect.
        initMinimapMarkers();
        levelLines = null;
        System.gc();

        byte rawImageData[] =(byte[])levelData[0];
        levelData[0] = null;
        System.gc();
        roadImages = game.resources.decodeImagesFromBytes(rawImageData);

        // Pads short sets to 12 with copies of the last image. A set of 9 thereby gains indices 9
        // to 11, which drawBackground reads.
        if (roadImages.length < 12) {
          Image tmp[] = new Image[12];
          for (int i = 0; i < roadImages.length; i++) {
            tmp[i] = roadImages[i];
          }

          for (int i = roadImages.length; i < 12; i++) {
            tmp[i] = tmp[roadImages.length - 1];
          }
          roadImages = tmp;
        }
        break;
              case 1:
                if (sprites == null) {
                  sprites = game.resources.getGameImages();
                }
                break;

              case 2:
                if (blockImages == null) {
                  blockImages = game.resources.getThemeImages();
                  // A theme set shorter than 35 is filled up with image 12. Entries 23 to 31 are
                  // then copied from 14 to 22, so every index drawBlock uses exists, and entries
                  // 32 to 34 hold image 12 when the set lacked them.
                  if (blockImages.length < 35) {
                    Image imgs[] = new Image[35];
                    for (int i = 0; i < blockImages.length; i++) {
                      imgs[i] = blockImages[i];
                    }

                    for (int i = blockImages.length; i < 35; i++) {
                      imgs[i] = imgs[12];
                    }

                    imgs[23] = imgs[14];
                    imgs[24] = imgs[15];
                    imgs[25] = imgs[16];
                    imgs[26] = imgs[17];
                    imgs[27] = imgs[18];
                    imgs[28] = imgs[19];
                    imgs[29] = imgs[20];
                    imgs[30] = imgs[21];
                    imgs[31] = imgs[22];

                    blockImages = imgs;
                  }
                }
                break;

              case 3:
                if (bike0Images == null) {
                  bike0Images = game.resources.getBike0Images();
                  // A set shorter than 26 poses gets entries 19 to 25 copied from poses 0 to 4,
                  // matching substitutePose. Only this set raises posesSubstituted.
                  if (bike0Images.length < 26) {
                    posesSubstituted = true;
                    Image imgs[] = new Image[26];
                    for (int i = 0; i < bike0Images.length; i++) {
                      imgs[i] = bike0Images[i];
                    }

                    imgs[19] = imgs[0];
                    imgs[20] = imgs[0];
                    imgs[21] = imgs[0];
                    imgs[24] = imgs[1];
                    imgs[25] = imgs[2];
                    imgs[22] = imgs[3];
                    imgs[23] = imgs[4];
                    bike0Images = imgs;
                  }
                }
                break;

              case 4:
                if (bike2Images == null) {
                  bike2Images = game.resources.getBike2Images();
                  if (bike2Images.length < 26) {
                    Image imgs[] = new Image[26];
                    for (int i = 0; i < bike2Images.length; i++) {
                      imgs[i] = bike2Images[i];
                    }

                    imgs[19] = imgs[0];
                    imgs[20] = imgs[0];
                    imgs[21] = imgs[0];
                    imgs[24] = imgs[1];
                    imgs[25] = imgs[2];
                    imgs[22] = imgs[3];
                    imgs[23] = imgs[4];
                    bike2Images = imgs;
                  }
                }
                break;

              case 5:
                if (bike3Images == null) {
                  bike3Images = game.resources.getBike3Images();
                  if (bike3Images.length < 26) {
                    Image imgs[] = new Image[26];
                    for (int i = 0; i < bike3Images.length; i++) {
                      imgs[i] = bike3Images[i];
                    }

                    imgs[19] = imgs[0];
                    imgs[20] = imgs[0];
                    imgs[21] = imgs[0];
                    imgs[24] = imgs[1];
                    imgs[25] = imgs[2];
                    imgs[22] = imgs[3];
                    imgs[23] = imgs[4];
                    bike3Images = imgs;
                  }
                }
                break;

              case 6:
                if (bike1Images == null) {
                  bike1Images = game.resources.getBike1Images();
                  if (bike1Images.length < 26) {
                    Image imgs[] = new Image[26];
                    for (int i = 0; i < bike1Images.length; i++) {
                      imgs[i] = bike1Images[i];
                    }

                    imgs[19] = imgs[0];
                    imgs[20] = imgs[0];
                    imgs[21] = imgs[0];
                    imgs[24] = imgs[1];
                    imgs[25] = imgs[2];
                    imgs[22] = imgs[3];
                    imgs[23] = imgs[4];
                    bike1Images = imgs;
                  }
                }
                break;

              // Bike numbers map to sets as follows: 0 from code 3, 1 from code 6, 2 from code 4
              // and 3 from code 5; a rider with any other bike keeps its images. initStripBuffer
              // replaces the scenery strip, so the next frame redraws it whole.
              case 10:
                for (int i = 0; i < 4; i++) {
                  switch (cars[i].bike) {
                    case 0:
                      cars[i].setImages(bike0Images);
                      break;

                    case 1:
                      cars[i].setImages(bike1Images);
                      break;

                    case 2:
                      cars[i].setImages(bike2Images);
                      break;

                    case 3:
                      cars[i].setImages(bike3Images);
                      break;
                  }
                }
                createBuffers();
                initStripBuffer();
                break;
    }
  }
  
  /**
   * lines[0] holds the count, and each of the next count lines holds three comma-separated
   * integers: start, height and end. "12,34,5000" gives start 12, height 34 and end 5000.
   * Integer.parseInt accepts no spaces, and a line with fewer than two commas makes substring
   * throw.
   */
  private void parseSegments(String lines[]) {
    segmentCount = Integer.parseInt(lines[0]);
    segmentStarts = new int[segmentCount];
    segmentHeights = new int[segmentCount];
    segmentEnds = new int[segmentCount];
    int outIdx = 0;
    int lineIdx = 1;
    while (lineIdx < (1 + segmentCount)) {
      String line = lines[lineIdx];
      int comma = line.indexOf(',');
      String startStr = line.substring(0, comma);
      int comma2 = line.indexOf(',', comma + 1);
      String heightStr = line.substring(comma + 1, comma2);
      String endStr = line.substring(comma2 + 1);
      segmentStarts[outIdx] = Integer.parseInt(startStr);
      segmentHeights[outIdx] = Integer.parseInt(heightStr);
      segmentEnds[outIdx] = Integer.parseInt(endStr);
      lineIdx++;
      outIdx++;
    }
  }

  /**
   * Nulling every image set makes codes 0 to 6 of loadResource load again. The riders drop their
   * images too, and code 10 gives them new ones.
   */
  public final void clearCaches() {
    sprites = null;
    blockImages = null;
    bike0Images = null;
    bike2Images = null;
    bike3Images = null;
    bike1Images = null;
    roadImages = null;
    cars[0].clearImages();
    cars[1].clearImages();
    cars[2].clearImages();
    cars[3].clearImages();
    frontTiles = null;
    backTiles = null;
    segmentStarts = null;
    segmentHeights = null;
    segmentEnds = null;
    trackBuffer = null;
    trackBufferGraphics = null;
    bgBuffer = null;
    bgBufferGraphics = null;
    lapCount = 0;
  }

  private void drawScenery(Graphics g) {
    drawStrip(g);
  }

  /**
   * Codes 1 to 24 come from loadLevel in front/back pairs. Within 1 to 6 and 13 to 18, an odd code
   * adds a top overlay at the same spot and an even code adds a bottom piece 24 px lower; 7 to 12
   * and 19 to 24 draw both. Codes 25 and 26 repeat image 12 or 13 across tileWidth. Codes 27 to 37
   * draw one image raised by 6 to 24 px, 38 to 44 draw one image level with y, and any other code
   * draws nothing. For example, front W2 gives 5, which draws image 20 with top 21.
   */
  private void drawBlock(byte type, int x, int y, Graphics g) {
    switch (type) {
      default:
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
        int imgMain = 0, imgTop = -1, imgBottom = -1;
        switch (type) {
          case 1:
            imgMain = 14;
            imgTop = 15;
            break;

          case 2:
            imgMain = 14;
            imgBottom = 16;
            break;

          case 3:
            imgMain = 17;
            imgTop = 18;
            break;

          case 4:
            imgMain = 17;
            imgBottom = 19;
            break;

          case 5:
            imgMain = 20;
            imgTop = 21;
            break;

          case 6:
            imgMain = 20;
            imgBottom = 22;
            break;

          case 7:
          case 8:
            imgMain = 14;
            imgTop = 15;
            imgBottom = 16;
            break;
  
          case 9:
          case 10:
            imgMain = 17;
            imgTop = 18;
            imgBottom = 19;
            break;

          case 11:
          case 12:
            imgMain = 20;
            imgTop = 21;
            imgBottom = 22;
            break;

          case 13:
            imgMain = 23;
            imgTop = 24;
            break;

          case 14:
            imgMain = 23;
            imgBottom = 25;
            break;

          case 15:
            imgMain = 26;
            imgTop = 27;
            break;

          case 16:
            imgMain = 26;
            imgBottom = 28;
            break;

          case 17:
            imgMain = 29;
            imgTop = 30;
            break;

          case 18:
            imgMain = 29;
            imgBottom = 31;
            break;

          case 19:
          case 20:
            imgMain = 23;
            imgTop = 24;
            imgBottom = 25;
            break;

          case 21:
          case 22:
            imgMain = 26;
            imgTop = 27;
            imgBottom = 28;
            break;

          case 23:
          case 24:
            imgMain = 29;
            imgTop = 30;
            imgBottom = 31;
            break;
        }
        g.drawImage(blockImages[imgMain], x, y, 20);
        
        if (imgTop != -1) {
          g.drawImage(blockImages[imgTop], x, y, 20);
        }
        
        if (imgBottom != -1) {
          g.drawImage(blockImages[imgBottom],  x, y + 24, 20);
        }
        break;

      case 25:
        for (int xStep = 0; xStep < tileWidth; xStep += 24) {
          g.drawImage(blockImages[12], x + xStep, y, 20);
        }
        break;

      case 26:
        for (int xStep = 0; xStep < tileWidth; xStep += 24) {
          g.drawImage(blockImages[13], x + xStep, y, 20);
        }
        break;

      case 27:
        g.drawImage(blockImages[0], x, y - 6, 20);
        break;

      case 28:
        g.drawImage(blockImages[1], x, y - 12, 20);
        break;

      case 29:
        g.drawImage(blockImages[2], x, y - 12, 20);
        break;

      case 30:
        g.drawImage(blockImages[3], x, y - 24, 20);
        break;

      case 31:
        g.drawImage(blockImages[4], x, y - 24, 20);
        break;

      case 32:
        g.drawImage(blockImages[5], x, y - 19, 20);
        break;

      case 33:
        g.drawImage(blockImages[6], x, y - 24, 20);
        break;

      case 34:
        g.drawImage(blockImages[7], x, y - 24, 20);
        break;

      case 35:
        g.drawImage(blockImages[8], x, y - 19, 20);
        break;

      case 36:
        g.drawImage(blockImages[10], x, y - 12, 20);
        break;

      case 37:
        g.drawImage(blockImages[11], x, y - 24, 20);
        break;

      case 38:
      case 39:
        g.drawImage(blockImages[32], x, y, 20);
        break;

      case 40:
      case 41:
        g.drawImage(blockImages[33], x, y, 20);
        break;

      case 42:
      case 43:
        g.drawImage(blockImages[34], x, y, 20);
        break;

      case 44:
        g.drawImage(blockImages[9], x, y + 0, 20);
        break;
    }
  }

  /**
   * Reads the layout text. lines[0] is the tile count, and lines[1] and lines[2] are the front and
   * back rows with two characters per tile: a letter, then a digit. lines[3] and lines[4] are
   * timeLimit and speedFactor after a one-character prefix. Letters are upper-cased before
   * matching, each pair becomes a drawBlock code, and tileTypes is regenerated at random.
   */
  private void loadLevel(int levelIndex) {
    String layoutLines[] = game.resources.getText(levelIndex);
    int segments = Integer.parseInt(layoutLines[0]);
    tileCount = segments;
    frontTiles = null;
    backTiles = null;
    frontTiles = new byte[segments];
    backTiles = new byte[segments];
    segmentStarts = null;
    segmentHeights = null;
    segmentEnds = null;
    int code = 0;
    int idx = 0;
    int pos = 0;
    // Both row strings must hold at least two characters per tile, or charAt throws.
    while (pos < (segments << 1)) {
      // Codes 68, 71, 72, 76, 83, 84 and 87 are 'D', 'G', 'H', 'L', 'S', 'T' and 'W', and 48 to 56
      // are the digits '0' to '8'. In the front row W n gives 2n+1, D n gives 13+2n, G n gives
      // 38+2n, H n gives 27+n, T n gives 36+n, L0 gives 44 and S0 gives 25. An unknown letter
      // gives 25. A known letter with an unlisted digit leaves code at whatever was last assigned.
      switch (Character.toUpperCase(layoutLines[1].charAt(pos))) {
        default:
          code = 25;
          break;

        case 68: // 'D'
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 13;
              break;

            case 49:
              code = 15;
              break;

            case 50:
              code = 17;
              break;

            case 51:
              code = 19;
              break;

            case 52:
              code = 21;
              break;

            case 53:
              code = 23;
              break;
          }
          break;

        case 71: // 'G'
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 38;
              break;

            case 49:
              code = 40;
              break;

            case 50:
              code = 42;
              break;
          }
          break;

        case 72: // 'H'
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 27;
              break;

            case 49:
              code = 28;
              break;

            case 50:
              code = 29;
              break;

            case 51:
              code = 30;
              break;

            case 52:
              code = 31;
              break;

            case 53:
              code = 32;
              break;

            case 54:
              code = 33;
              break;

            case 55:
              code = 34;
              break;

            case 56:
              code = 35;
              break;
          }
          break;

        case 76:
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 44;
              break;
          }
          break;

        case 83:
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 25;
              break;
          }
          break;

        case 84:
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 36;
              break;

            case 49:
              code = 37;
              break;
          }
          break;

        case 87: // 'W'
          switch (Character.toUpperCase(layoutLines[1].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 1;
              break;

            case 49:
              code = 3;
              break;

            case 50:
              code = 5;
              break;

            case 51:
              code = 7;
              break;

            case 52:
              code = 9;
              break;

            case 53:
              code = 11;
              break;
          }
          break;
      }
      frontTiles[idx] = (byte)code;

      // The back row uses the even partner of each front code: W n gives 2n+2, D n gives 14+2n and
      // G n gives 39+2n. An unknown letter or S0 gives 26, and the H, T and L codes are the same
      // as in the front row.
      switch (Character.toUpperCase(layoutLines[2].charAt(pos))) {
        default:
          code = 26;
          break;

        case 68: // 'D'
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 14;
              break;

            case 49:
              code = 16;
              break;

            case 50:
              code = 18;
              break;

            case 51:
              code = 20;
              break;

            case 52:
              code = 22;
              break;

            case 53:
              code = 24;
              break;
          }
          break;

        case 71: // 'G'
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 39;
              break;

            case 49:
              code = 41;
              break;

            case 50:
              code = 43;
              break;
          }
          break;

        case 72: // 'H'
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 27;
              break;

            case 49:
              code = 28;
              break;

            case 50:
              code = 29;
              break;

            case 51:
              code = 30;
              break;

            case 52:
              code = 31;
              break;

            case 53:
              code = 32;
              break;

            case 54:
              code = 33;
              break;

            case 55:
              code = 34;
              break;

            case 56:
              code = 35;
              break;
          }
          break;

        case 76:
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 44;
              break;
          }
          break;

        case 83:
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 26;
              break;
          }
          break;

        case 84:
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 36;
              break;

            case 49:
              code = 37;
              break;
          }
          break;

        case 87: // 'W'
          switch (Character.toUpperCase(layoutLines[2].charAt(pos + 1))) {
            default:
              break;

            case 48:
              code = 2;
              break;

            case 49:
              code = 4;
              break;

            case 50:
              code = 6;
              break;

            case 51:
              code = 8;
              break;

            case 52:
              code = 10;
              break;

            case 53:
              code = 12;
              break;
          }
          break;
      }
      backTiles[idx] = (byte)code;
      pos += 2;
      idx++;
    }

    timeLimit = Integer.parseInt(layoutLines[3].substring(1));
    // 24 << 8 is 6144, one tile, so maxDistance equals speedFactor whole track lengths. 40 tiles
    // with speedFactor 3 give 40 * 3 * 24 << 8 = 737280 = 3 * 245760.
    speedFactor = Integer.parseInt(layoutLines[4].substring(1));
    // the shift count is taken modulo 32, so this shifts left by 8
    maxDistance = tileCount * speedFactor * 24 << -9720;
    generateTileTypes();
  }

  /**
   * Needs at least 3 tiles. Tile 2 gets the animated type 4, and every tenth tile from 3 gets type
   * 2 (3, 13, 23 and 33 with 40 tiles). From tile 6 on, steps of 5 to 14 tiles mark type 1 or 3 at
   * random unless the tile already holds 2. All other tiles stay 0, which drawRoadTiles leaves
   * empty.
   */
  private void generateTileTypes() {
    tileTypes = new byte[tileCount];
    tileTypes[2] = 4;
    for (int i = 3; i < tileCount; i += 10) {
      tileTypes[i] = 2;
    }

    for (int i = 6; i < tileCount; i += 5 + (abs(random.nextInt()) % 10)) {
      if (tileTypes[i] != 2) {
        switch (abs(random.nextInt()) % 2) {
          case 0:
            tileTypes[i] = 1;
            break;

          case 1:
            tileTypes[i] = 3;
            break;
        }
      }
    }
  }

  /**
   * Each tile spans 6144 units. Java's % keeps the dividend's sign, so negative results are moved
   * back into range. With 40 tiles, pos -7000 gives -1 % 40 = -1 and then tile 39, while pos -100
   * divides to 0 and stays tile 0. Heights at or above switchPoint read frontTiles and lower
   * heights read backTiles; the result is also left in tileIndex and tileResult.
   */
  public byte tileTypeAt(int pos, int height) {
    tileIndex = pos / 6144;
    tileIndex = tileIndex % tileCount;
    if (tileIndex < 0) {
      tileIndex += tileCount;
    }
    if (height >= switchPoint) {
      tileResult = frontTiles[tileIndex];
    } else {
      tileResult = backTiles[tileIndex];
    }
    return tileResult;
  }

  /**
   * Same lookup as tileTypeAt. It also records on the rider its tile index, and mode 1 for the
   * front row or 0 for the back row.
   */
  public byte tileTypeAtCar(int pos, int height, Rider rider) {
    tileIndex = pos / 6144;
    tileIndex = tileIndex % tileCount;
    if (tileIndex < 0) {
      tileIndex += tileCount;
    }
    rider.trackIndex = tileIndex;
    if (height >= switchPoint) {
      tileResult = frontTiles[tileIndex];
      rider.mode = 1;
    } else {
      tileResult = backTiles[tileIndex];
      rider.mode = 0;
    }
    return tileResult;
  }

 /**
  * Samples variants 27 to 35 into rows 0 to 8 at 25 points, from 0 to 6144 in steps of 256.
  */
 public static void fillSineTable() {
    fillSineRow(27, 0);
    fillSineRow(28, 1);
    fillSineRow(29, 2);
    fillSineRow(30, 3);
    fillSineRow(31, 4);
    fillSineRow(32, 5);
    fillSineRow(33, 6);
    fillSineRow(34, 7);
    fillSineRow(35, 8);
  }

  private static void fillSineRow(int variant, int row) {
    for (int i = 0; i <= 24; i++) {
      sineTable[row][i] = computeCurve((byte) variant, i * 256);
    }
  }

  /**
   * Does not interpolate between samples: angle256 >> 8 picks the sample at or below the input, so
   * 1000 reads sample 3, the value at 768. For the tabled variants the index stays inside the
   * 25-entry row only for inputs from 0 to 6399. Variants 36 and 37 are constants and any other
   * variant gives 0. Without a table the exact curve is computed.
   */
  public int sineValue(byte variant, int angle256) {
    if (sineTable != null) {
      int ret = 0;
      int i = angle256 >> 8;
      switch (variant) {
        case 27:
          ret = sineTable[0][i];
          break;

        case 28:
          ret = sineTable[1][i];
          break;

        case 29:
          ret = sineTable[2][i];
          break;

        case 30:
          ret = sineTable[3][i];
          break;

        case 31:
          ret = sineTable[4][i];
          break;

        case 32:
          ret = sineTable[5][i];
          break;

        case 33:
          ret = sineTable[6][i];
          break;

        case 34:
          ret = sineTable[7][i];
          break;

        case 35:
          ret = sineTable[8][i];
          break;

        case 36:
          ret = 3072;
          break;

        case 37:
          ret = 6144;
          break;

        default:
          ret = 0;
          break;
      }

      return ret;
    } else {
      return computeCurve(variant, angle256);
    }
  }

  /**
   * Gives a piecewise-linear value across one 6144-unit tile for the codes loadLevel makes from H0
   * to H8 (27 to 35) and from T0 and T1 (36 and 37); other codes give 0. Variant 27 rises from 0
   * to 1536 at the tile middle and falls back to 0, so i 1536 and i 4608 both give 768. The others
   * are straight ramps, such as 30 from 0 to 6144 and 34 from 6144 down to 3072.
   */
  public static int computeCurve(byte variant, int i) {
    int ret = 0;
    switch (variant) {
      case 27:
        ret = 0;
        int x = 0;
        int heightPeak = 1536;
        int yStart = 0;
        int yMid = 0;
        int yEnd = 0;
        int xMid = 3072;
        int xEnd = 6144;
        if (i < xMid) {
          ret = yStart + ((((i - x) * (heightPeak - yStart)) / (xMid - x)) + 0);
        } else {
          ret = heightPeak + ((((i - xMid - 0) * (yMid - heightPeak)) / (xEnd - xMid)) + 0);
        }
        break;

      case 28:
        ret = interpolate(i, 6144, 0, 3072, 0, 0);
        break;

      case 29:
        ret = interpolate(i, 6144, 3072, 0, 0, 0);
        break;

      case 30:
        ret = interpolate(i, 6144, 0, 6144, 0, 0);
        break;

      case 31:
        ret = interpolate(i, 6144, 6144, 0, 0, 0);
        break;

      case 32:
        ret = interpolate(i, 6144, 0, 3072, 0, 0);
        break;

      case 33:
        ret = interpolate(i, 6144, 3072, 6144, 0, 0);
        break;

      case 34:
        ret = interpolate(i, 6144, 6144, 3072, 0, 0);
        break;

      case 35:
        ret = interpolate(i, 6144, 3072, 0, 0, 0);
        break;

      case 36:
        ret = 3072;
        break;

      case 37:
        ret = 6144;
        break;
    }

    return ret;
  }

  /**
   * Linear from yStart at xOffset to yEnd at xMax - xShift, clamped to yStart before that range
   * and yEnd after it. interpolate(1536, 6144, 0, 3072, 0, 0) gives 1536 * 3072 / 6144 = 768.
   * Integer division truncates toward zero, so values on falling ramps round toward yStart.
   */
  public static int interpolate(int x, int xMax, int yStart, int yEnd, int xOffset, int xShift) {
    int ret = 0;
    if (x < xOffset) {
      ret = yStart;
    } else if (x > xMax - xShift) {
      ret = yEnd;
    } else { 
      ret = yStart + ((((x - xOffset) * (yEnd - yStart)) / (xMax - xOffset - xShift)));
    }
    return ret;
  }

  /**
   * Rivals get the three bikes the player lacks. The two random swaps give four of the six
   * possible orders, each equally likely.
   */
  public void setBike(int bike) {
    cars[0].bike = (byte) bike;
    SaveData.bike = (byte) bike;
    switch (bike) {
      case 0:
        rivalBikes[0] = 2;
        rivalBikes[1] = 3;
        rivalBikes[2] = 1;
        break;

      case 1:
        rivalBikes[0] = 0;
        rivalBikes[1] = 2;
        rivalBikes[2] = 3;
        break;

      case 2:
        rivalBikes[0] = 0;
        rivalBikes[1] = 3;
        rivalBikes[2] = 1;
        break;

      case 3:
        rivalBikes[0] = 0;
        rivalBikes[1] = 2;
        rivalBikes[2] = 1;
        break;
    }
    if ((abs(random.nextInt()) % 2) > 0) {
      byte tmp = rivalBikes[0];
      rivalBikes[0] = rivalBikes[1];
      rivalBikes[1] = tmp;
    }
    if ((abs(random.nextInt()) % 2) > 0) {
      byte tmp = rivalBikes[1];
      rivalBikes[1] = rivalBikes[2];
      rivalBikes[2] = tmp;
    }
    // Rider i (1 to 3) takes rivalBikes[i-1]. For bike 0 the base order 2, 3, 1 becomes 3, 2, 1
    // after the first swap, and 3, 1, 2 if the second swap also fires.
    for (int i = 1; i < 4; i++) {
      cars[i].bike = rivalBikes[i - 1];
    }
  }

  /**
   * dest needs at least four entries; entry i receives cars[i].finishTime, with the player first.
   */
  public void copyFinishTimes(int dest[]) {
    for (int i = 0; i < 4; i++) {
      dest[i] = cars[i].finishTime;
    }
  }

  public int getLevelIndexValue() {
    return levelIndex;
  }

  public void onResume() {
  }

  /**
   * Allocates a fresh 216x127 strip and resets the ring position. lastStripColumn -100 is far from
   * any column, so the next drawStrip takes its full-redraw branch.
   */
  public void initStripBuffer() {
    lastStripColumn = -100;
    stripImage = Image.createImage(stripWidth, stripHeight);
    stripGraphics = stripImage.getGraphics();
    stripX = 0;
    stripRemain = 0;
  }

  /**
   * Keeps the scenery in a 216 px ring buffer of 24 px tile columns. When scrolling has reached
   * the next column, only the newly exposed column is drawn, at ring position stripX. A jump of
   * more than one column forward, or any move back, redraws the whole strip. The ring is then
   * copied to the screen in two clipped pieces so that its columns appear in track order.
   */
  private void drawStrip(Graphics g) {
    // column is one past the tile at the screen's left edge, and offset is minus the pixel's
    // position inside that tile. Pixel 100 gives column 5 and offset -4.
    int column = (scrollPos >>> 8) / 24 + 1;
    int offset = -(scrollPos >>> 8) % 24;
    if ((column - lastStripColumn) <= 1 && (column - lastStripColumn) >= 0) {
      if (column != lastStripColumn) {
        lastStripColumn = column;
        // The new column shows the tile visibleTiles - 1 = 8 places past column, the strip's
        // rightmost slot. With column 5 and 40 tiles that is tile 13.
        int tile = (column + (visibleTiles - 1)) % tileCount;
        int tileY = 47;
        int startX = stripX;
        // Clipping to the 24 px column keeps the road buffer and the 128 px repeated backdrop from
        // overwriting neighbouring columns already in the ring.
        stripGraphics.setClip(startX, 0, 24, stripHeight);
        int shift = tile * 24 << 8;
        int shiftX = -(shift >>> 8) % 24;
        stripGraphics.drawImage(trackBuffer, startX + shiftX, 20, 20);

        for (int x = (startX - 128 + -(shift >>> 8) % 128); x <= stripWidth; x += 128) {
          stripGraphics.drawImage(sprites[3], x, 0, 20);
        }

        byte blockType = frontTiles[tile];
        // Codes in the first group also draw the back-row block 40 px lower; the second group
        // draws only the front block.
        switch (blockType) {
          case 1:
          case 3:
          case 5:
          case 7:
          case 9:
          case 11:
          case 13:
          case 15:
          case 17:
          case 19:
          case 21:
          case 23:
          case 25:
          case 38:
          case 40:
          case 42:
            drawBlock(blockType, startX, tileY, stripGraphics);
            drawBlock(backTiles[tile], startX, tileY + 40, stripGraphics);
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
          case 44:
            drawBlock(blockType, startX, tileY, stripGraphics);
            break;
        }

        stripX += 24;
        if (stripX >= stripWidth) {
          stripX = 0;
        }

        // stripRemain is the width from stripX to the strip's end, the part shown first.
        stripRemain = stripWidth - stripX;
      }
    } else {
      // Rebuilds every column starting from column's tile, wrapping tile numbers at tileCount, and
      // resets the ring so that buffer x 0 holds the left column.
      int startTile = column % tileCount;
      int startOffset = 0;
      lastStripColumn = column;
      int tile = startTile;
      int tileY = 47;

      stripGraphics.setClip(0, 0, stripWidth, stripHeight);
      stripGraphics.drawImage(trackBuffer, 0, 20, 20);
      for (int x = (0 + -128 + -(tile * 24 << 8 >>> 8) % 128); x <= stripWidth; x += 128) {
        stripGraphics.drawImage(sprites[3], x, 0, 20);
      }

      for (int x = startOffset; x < stripWidth; x += 24) {
        if (tile >= tileCount) {
          tile = 0;
        }

        byte blockType = frontTiles[tile];
        switch (blockType) {
          case 1:
          case 3:
          case 5:
          case 7:
          case 9:
          case 11:
          case 13:
          case 15:
          case 17:
          case 19:
          case 21:
          case 23:
          case 25:
          case 38:
          case 40:
          case 42:
            drawBlock(blockType, x, tileY, stripGraphics);
            drawBlock(backTiles[tile], x, tileY + 40, stripGraphics);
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
          case 44:
            drawBlock(blockType, x, tileY, stripGraphics);
            break;
        }
        tile++;
      }

      stripX = 0;
      stripRemain = stripWidth;
    }

    // The first piece shows the buffer from stripX to its end, starting at screen x offset; the
    // second shows buffer 0 to stripX right after it. With stripX 48, buffer columns 48 to 215
    // appear first, then columns 0 to 47 from x 168 + offset.
    g.setClip(0, roadTop, stripRemain, stripHeight);
    g.drawImage(stripImage, -stripX + offset, roadTop, 20);

    g.setClip(stripRemain + offset, roadTop, stripX, stripHeight);
    g.drawImage(stripImage, stripRemain + offset, roadTop, 20);
  }

  public long timeStart = 0L;
  public long timeEnd = 0L;
  public long timeTotal = 0L;
  public boolean firstUpdate = true;
  public boolean firstRender = true;
  public long frameStart = 0L;
  public long frameEnd = 0L;
  public long frameDelta = 0L;
  public int lapCount;
  public boolean posesSubstituted;
  public boolean practice;
  private int wipeTop;
  private int wipeBottom;
  private int wipeTimer;
  private int exitTimer;
  public int timeLimit;
  public int levelIndex;
  /**
   * cars[0] is always the player, and checkFinish, updateHud and updateMinimapMarkers read riders
   * by this fixed index.
   */
  private Rider cars[];
  private Rider player;
  /**
   * Holds the same riders ordered by descending speed field; only render's paint order uses it.
   */
  private Rider sortedCars[];

  /**
   * Uses 8 fractional bits: scrollPos >>> 8 is the pixel shift, and 6144 units (24 px) make one
   * tile.
   */
  public int scrollPos;
  public Image sprites[] = null;
  private Image blockImages[] = null;
  private Image bike0Images[] = null;
  private Image bike2Images[] = null;
  private Image bike3Images[] = null;
  private Image bike1Images[] = null;
  private Image roadImages[] = null;
  public Image trackBuffer;
  public Graphics trackBufferGraphics;
  public Image bgBuffer;
  public Graphics bgBufferGraphics;

  /**
   * One drawBlock code per tile for the front and back rows, built by loadLevel.
   */
  public byte frontTiles[];
  public byte backTiles[];

  public int tileCount;
  public int maxDistance;
  public int speedFactor;
  public int segmentCount;

  /**
   * Per minimap segment from parseSegments: marker x, marker y and the segment's lower track
   * bound.
   */
  public int segmentStarts[];
  public int segmentHeights[];
  public int segmentEnds[];
  /**
   * Rows 0 to 8 hold variants 27 to 35, with 25 samples each.
   */
  private static int sineTable[][] = new int[9][25];
  private int tileIndex;
  private byte tileResult;
  /**
   * Height threshold: riders at or above it read frontTiles, riders below it read backTiles.
   */
  private int switchPoint = 10240;
  /**
   * drawRoadTiles image type per tile, from 0 to 4, regenerated at random by each loadLevel.
   */
  private byte tileTypes[];
  public boolean started;
  public int minimapMarkers[][];

  /**
   * State codes: 1 countdown, 2 racing, 5 finished, 6 reset, 7 wipe open, 8 wipe close and 9
   * message; 0 draws nothing.
   */
  public byte state;

  /**
   * The state entered once a wipe finishes.
   */
  private byte nextState;

  public int score;
  public int elapsedMs;
  /**
   * Frames since the timers were last reset; the HUD clock shows it at 50 ms per frame.
   */
  public int frameCount;
  public boolean exitRequested;

  private int phaseTimer;
  private int phase;
  private int animTimer;
  private int animFrame;
  /**
   * Counts down from 7 during state 1, and a value below 0 ends the countdown.
   */
  private int countdownStage;
  private int countdownTimer;

  private int lastDisplayFrame;

  public int selectedItem;

  private boolean paused;

  public int scoreTick;
  public int speedTick;
  public int rankTick;
  public int warningTimer;
  private int minutes;
  private int seconds;
  private int tenths;
  private int minuteTens;
  private int minuteOnes;
  private int secondTens;
  private int secondOnes;
  public int scoreValue;
  public int scoreHundreds;
  public int scoreTens;
  public int scoreOnes;
  public int speedLevel;
  public int lastSpeedLevel;
  public int rank;
  public boolean showingNotice;
  public final GameController game;
  private final int tileWidth;

  /**
   * Bikes for cars 1 to 3, chosen by setBike.
   */
  public byte rivalBikes[];
  public int lastStripColumn;
  public int visibleTiles;
  public int roadTop;
  public int stripWidth;
  public int stripHeight;
  public Random random;
  public Image stripImage;
  public Graphics stripGraphics;
  /**
   * Ring write position in stripImage, a multiple of 24 below stripWidth.
   */
  public int stripX;
  public int stripRemain;
  public boolean warningShown;
  public int flashTimer;
}
