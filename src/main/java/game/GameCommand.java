package game;

import javax.microedition.lcdui.Command;

/**
 * A Command that carries a numeric ID, which BoardCanvas switches on to choose the action.
 */
final class GameCommand extends Command {

    int commandId;

    GameCommand(String label, int commandType, int priority, int id) {
        super(label, commandType, priority);
        commandId = id;
    }
}
