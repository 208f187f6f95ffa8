/*
 * Handles the save command on the score entry form: the typed name, with newlines turned into
 * spaces and trimmed, goes into the slot of the new score; the scores are saved and the display
 * returns to the midlet's canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandHandler implements CommandListener {
    public final GameCanvas canvas;

    public CommandHandler(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void commandAction(Command c, Displayable d) {
        if (d == canvas.entryForm) {
            if (c == canvas.saveCommand) {
                canvas.names[canvas.newScoreIndex] = canvas.nameField.getString().replace('\n', ' ').trim();
                canvas.saveScores();
                canvas.display.setCurrent(canvas.midlet.canvas);
            }
        }
    }
}
