import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMenuTest {
    @Test
    @Order(1)
    void startUpReachesTheMainMenuWithItsSevenEntries() throws Exception {
        GameController gc = Game.start();
        assertEquals(4, gc.state);
        Game.key(Game.KEY5);
        Game.waitScreen(5, 5000);
        assertEquals("Main menu", Game.title());
        assertArrayEquals(new String[] {"Practice", "Championship", "Options", "High scores", "Help", "About", "Exit"},
                Game.items());
        assertEquals(176, gc.canvas.getWidth());
        assertEquals(220, gc.canvas.getHeight());
    }

    @Test
    @Order(2)
    void upAndDownWrapAndTheCursorIsKeptOnReturn() throws Exception {
        assertEquals(0, Game.selected());
        Game.key(Game.UP);
        assertEquals(6, Game.selected());
        Game.key(Game.DOWN);
        assertEquals(0, Game.selected());
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        assertEquals("Options", Game.items()[Game.selected()]);
        Game.left();
        Game.waitScreen(9, 5000);
        Game.right();
        Game.waitScreen(5, 5000);
        assertEquals(2, Game.selected());
    }
}
