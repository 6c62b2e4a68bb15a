package game;

import javax.microedition.lcdui.Command;

/**
 * A Command that carries a numeric ID, which GameCanvas switches on to choose the action.
 */
final class GameCommand extends Command {

    int commandId;

    GameCommand(String s, int ct, int pri, int cId) {
        super(s, ct, pri);
        commandId = cId;
    }
}
