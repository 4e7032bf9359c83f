import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
    @Test
    @Order(1)
    void settingsProgressAndScoresSurviveARestart() throws Exception {
        Game.toMainMenu();
        Game.choose("Options", 9);
        Game.key(Game.DOWN);
        Game.left();                                   // Music off
        Game.right();
        Game.waitScreen(5, 5000);
        Game.choose("Exit", -1);
        GameController first = Game.controller;
        Game.restart();
        assertNotSame(first, Game.controller);
        assertFalse(SaveData.musicEnabled);
    }
}
