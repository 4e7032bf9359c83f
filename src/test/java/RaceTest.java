/*
 * Drives a championship race through the emulator in three ordered tests. The tests cover the
 * countdown, the keys, the HUD values, the end after three laps and the crash rule between riders;
 * pausing by command or by hiding the canvas; and music and sound effects following the options.
 * Each test leaves the controller where the next one expects it, and car(i) reads rider i from the
 * scene through reflection, with rider 0 as the player.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaceTest {
    static Rider car(int i) { return ((Rider[]) Game.get(RaceScene.class, Game.scene(), "cars"))[i]; }

    /**
     * This reaches a race whether or not a championship is under way. With one under way, the list
     * (state 26) leads through New game and its confirmation to the bike grid (state 21).
     */
    static void toChampionshipRace() throws Exception {
        Game.choose("Championship", -1);
        Game.waitFor(() -> Game.controller.state == 21 || Game.controller.state == 26, 5000);
        if (Game.controller.state == 26) Game.choose("New game", 27);
        if (Game.controller.state == 27) Game.choose("Yes", 21);
        Game.waitScreen(21, 5000);
        Game.key(Game.FIRE);
        Game.waitScreen(35, 15000);
        Game.key(Game.FIRE);
        Game.waitScreen(11, 5000);
    }

    @Test
    @Order(1)
    void theRaceCountsDownTakesTheKeysAndEndsAfterTheLaps() throws Exception {
        Game.toMainMenu();
        toChampionshipRace();
        RaceScene scene = Game.scene();
        Rider player = car(0);
        Game.waitFor(() -> scene.state == 1, 5000);    // the countdown ignores the keys
        Game.display.keyPressed(Game.RIGHT);
        Thread.sleep(150);
        // During the countdown, RIGHT leaves pushPower at 80.
        assertEquals(80, player.pushPower);
        Game.display.keyReleased(Game.RIGHT);

        Game.holdInRace(Game.RIGHT);
        Thread.sleep(150);
        // Once the race runs, holding RIGHT raises pushPower to 220.
        assertEquals(220, player.pushPower);
        Thread.sleep(2500);
        int fast = player.lastVelocity;
        assertTrue(fast > 1500, "speed " + fast);
        // The HUD value is the speed shifted right by 4, within 6. For example, 1600 shows about
        // 100.
        assertEquals(fast >> 4, scene.scoreValue, 6, "the HUD shows the speed");
        // The speed field is read here as the lane position.
        int lane = player.speed;
        Game.display.keyPressed(Game.UP);
        Thread.sleep(300);
        assertTrue(player.speed > lane, "UP moves the bike towards the far lane");
        Game.release(Game.UP);
        Game.release(Game.RIGHT);
        Game.display.keyPressed(Game.LEFT);
        Thread.sleep(1000);
        // Holding LEFT sets slopeOffset to -90.
        assertEquals(-90, player.slopeOffset);
        assertTrue(player.lastVelocity < fast - 500, "LEFT brakes: " + player.lastVelocity);
        Game.release(Game.LEFT);
        for (int i = 1; i < 4; i++) assertTrue(car(i).distance > 0, "rival " + i + " drives");
        assertTrue(scene.speedLevel >= 0 && scene.speedLevel < 3, "the HUD shows the lap");
        assertTrue(scene.rank >= 0 && scene.rank < 4, "the HUD shows the position");
        int[] px = Game.screen();
        // The top-left pixel and a pixel 100 rows down must differ.
        assertNotEquals(px[0], px[176 * 100], "the race is drawn");

        Game.holdInRace(Game.RIGHT);
        Game.waitFor(() -> Game.controller.state != 11 && Game.controller.state != 0, 60000);
        Game.release(Game.RIGHT);
        assertTrue(player.distance >= scene.maxDistance);
        // 32 tiles × 3 laps × 6144 = 589824.
        assertEquals(32 * 3 * 6144, scene.maxDistance, "three laps of 32 tiles");

        Rider other = car(1);                          // side by side at speed: height decides
        // Riders 2 and 3 go to state 20 and the pair to state 0, with the same position, lane and
        // velocity, so only their heights differ between the two calls.
        car(2).state = car(3).state = 20;
        player.state = other.state = 0;
        player.trackPos = other.trackPos = scene.scrollPos;
        player.speed = other.speed;
        player.velocity = other.velocity = 2000;
        player.frontHeight = player.rearHeight = 0;
        other.frontHeight = other.rearHeight = 20000;
        Game.call(scene, "resolveCarCollisions");
        assertEquals(0, other.state, "a rider far above is not hit");
        other.frontHeight = other.rearHeight = 0;
        Game.call(scene, "resolveCarCollisions");
        // State 12 is the knocked-down state.
        assertEquals(12, other.state, "riders at one height knock each other down");
    }

    @Test
    @Order(2)
    void theRightCommandOrAHiddenCanvasPausesTheRace() throws Exception {
        // The first test left either the results screen (22) or the game-over screen (28), and the
        // other command returns to the main menu from either.
        Game.waitFor(() -> Game.controller.state == 22 || Game.controller.state == 28, 5000);
        Game.backCommand();
        Game.waitScreen(5, 5000);
        toChampionshipRace();
        RaceScene scene = Game.scene();
        Game.waitFor(() -> scene.state == 2, 10000);
        Game.backCommand();
        Game.waitScreen(12, 5000);
        assertEquals("Paused", Game.title());
        assertArrayEquals(new String[] {"Resume", "Main menu", "Exit game"}, Game.items());
        int elapsed = scene.elapsedMs;
        Thread.sleep(500);
        assertEquals(elapsed, scene.elapsedMs, "paused: the race clock stands");
        Game.choose("Main menu", 37);
        // No on a confirmation returns to the pause screen, state 12.
        Game.choose("No", 12);
        Game.choose("Exit game", 36);
        Game.choose("No", 12);
        Game.choose("Resume", 11);
        Thread.sleep(300);
        assertTrue(scene.elapsedMs > elapsed, "resumed");

        // Showing another displayable hides the canvas, and when the canvas comes back the race is
        // paused.
        Game.display.setCurrent(new Form("other"));
        Thread.sleep(300);
        Game.display.setCurrent(Game.controller.canvas);
        Game.waitScreen(12, 5000);
        Game.choose("Main menu", 37);
        Game.choose("Yes", 5);
    }

    @Test
    @Order(3)
    void musicPlaysInTheMenusAndEffectsInTheRaceWhileOn() throws Exception {
        Player music = (Player) Game.get(SoundManager.class, Game.controller.sound, "music");
        Sound[] sounds = (Sound[]) Game.get(SoundManager.class, Game.controller.sound, "sounds");
        assertEquals(Player.STARTED, music.getState());
        // All effects are stopped first, so any playing state seen later comes from the race.
        for (Sound s : sounds) s.stop();
        toChampionshipRace();
        assertNotEquals(Player.STARTED, music.getState(), "the music stops in the race");
        // In the Nokia Sound API, a state of 0 means playing.
        Game.waitFor(() -> sounds[0].getState() == 0, 10000);   // countdown beep
        Game.waitFor(() -> Game.scene().state == 2, 10000);
        assertEquals(0, sounds[1].getState(), "go");
        Game.backCommand();
        Game.waitScreen(12, 5000);
        Game.choose("Main menu", 37);
        Game.choose("Yes", 5);
        assertEquals(Player.STARTED, music.getState());

        Game.choose("Options", 9);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.okCommand();                                   // Sound FX off
        assertFalse(SaveData.soundEnabled);
        Game.backCommand();
        Game.waitScreen(5, 5000);
        for (Sound s : sounds) s.stop();
        toChampionshipRace();
        Game.waitFor(() -> Game.scene().state == 2, 10000);
        // State 1 means stopped: with effects off, neither the beep nor the start sound played.
        for (Sound s : sounds) assertEquals(1, s.getState(), "no effect while they are off");
    }
}
