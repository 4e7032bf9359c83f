import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that hands input, painting and hiding to the game logic. It also tracks the last OK
 * command and the last other command so they can be removed together.
 */
public class GameCanvas extends Canvas {
    private Command okCommand;
    private Command otherCommand;
    public final GameController game;

    public GameCanvas(GameController g) {
        this.game = g;
    }

    public void update() { }

    /**
     * Only the most recent command of each kind is remembered. Adding a second OK command replaces
     * the reference, so clearCommands will not remove the first one.
     */
    public void addCommand(Command com) {
        switch (com.getCommandType()) {
            case Command.OK:
                this.okCommand = com;
                break;
            default:
                this.otherCommand = com;
        }
        super.addCommand(com);
    }

    public void removeCommand(Command com) {
        if (this.okCommand != null && this.okCommand == com)
            this.okCommand = null;
        else if (this.otherCommand != null && this.otherCommand == com)
            this.otherCommand = null;
        super.removeCommand(com);
    }

    /**
     * Removes only the tracked commands. Commands whose references were replaced stay on the
     * canvas.
     */
    public final void clearCommands() {
        if (this.okCommand != null)
            removeCommand(this.okCommand);
        if (this.otherCommand != null)
            removeCommand(this.otherCommand);
    }

    public void keyPressed(int key) {
        this.game.onKeyPressed(key);
    }

    public void keyReleased(int key) {
        this.game.onKeyReleased(key);
    }

    public void setInputEnabled(boolean active) { }

    public void paint(Graphics g) {
        this.game.paint(g);
    }

    // A raw key code equal to one of these game action values is treated as that action.
    public int getGameAction(int key) {
        int action = super.getGameAction(key);
        // The checks run in a fixed order and the first match wins. For example, key code 6 (DOWN)
        // whose platform action is UP gives UP. A key that matches none of them keeps the platform
        // mapping.
        if (action == UP || key == UP) {
            action = UP;
        } else {
            if (action == DOWN || key == DOWN) {
                action = DOWN;
            } else {
                if (action == LEFT || key == LEFT) {
                    action = LEFT;
                } else {
                    if (action == RIGHT || key == RIGHT) {
                        action = RIGHT;
                    } else {
                        if (action == FIRE || key == FIRE) {
                            action = FIRE;
                        }
                    }
                }
            }
        }
        return action;
    }

    public int gameActionFor(int key) {
        return getGameAction(key);
    }

    /**
     * Pauses the game whenever the canvas stops being shown.
     */
    public void hideNotify() {
        this.game.pause();
    }
}
