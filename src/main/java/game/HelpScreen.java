/*
 * Shows the game rules in Russian as an alert that stays until the user dismisses it. The private
 * constructor leaves the static showHelp as the only entry point.
 */
package game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

public final class HelpScreen {

	private HelpScreen() {
    	// ничего
	}

	public final static void showHelp(Display display)
	{
		Alert alert = new Alert("Help");
		// FOREVER keeps the alert open until it is dismissed, after which the display returns to
		// the previous screen.
		alert.setTimeout(Alert.FOREVER);    	 
		alert.setString("Цель игры - убирать одинаковые элементы. " +
                    "Убираются группы по 2 и более элемента одинакового цвета. " +
                    "Играем пока можно убирать элементы\n" +
                    "Управление стрелками, нажатие - действие, Правая кнопка - откат\n" +
                    "Успехов!" );
		// просто показываем сообщение
		display.setCurrent(alert);
		
  	}

}
