/*
 * Builds a modal alert with the game's about and disclaimer text and makes it the current screen
 * on the given display, adding the bundled intro picture on color displays.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class AboutScreen {
  private AboutScreen() {
  }

  public final static void showAbout(Display display) {
    Alert alert = new Alert("About game");
    // With FOREVER the alert stays up until the user dismisses it.
    alert.setTimeout(Alert.FOREVER);
    // Screens reporting two colors or fewer get a text-only alert.
    if (display.numColors() > 2) {
      try {
        // If the image resource can't be read, the exception is swallowed and the alert shows text
        // only.
        alert.setImage(Image.createImage("/intro.png"));
      } catch (IOException ex) {
      }
    }
    alert.setString(
            "Эт затягивающая игра, которая может убить кучу времени. \n"+
            "ОСТОРОЖНЕЕ!\n\n"+
            
            "Balloonz! RC2\n" +
            "Написана Alex \"Pix\" Morrow\n" +
            "Все бесплатно, но если очень хочется, то можно сделать "+
            "пожертвование в поддержку креативного духа и усердия автора :)\n"+
            
            "\nРАСПРОСТРАНЯЕТСЯ \"КАК ЕСТЬ\". "+
            "НИКАКИХ ГАРАНТИЙ НЕ ДАЮ - ЯВНЫХ ИЛИ НЕ ЯВНЫХ. "+
            "ИСПОЛЬЗУЙТЕ НА СВОЙ СТРАХ И РИСК. "+
            "АВТОР СНИМАЕТ С СЕБЯ ОТВЕТСТВЕННОСТЬ ЗА ПОТЕРЮ ДАННЫХ, "+
            "ПОЛОМКИ, И ДРУГИЕ ПОТЕРИ ОТ ИСПОЛЬЗОВАНИЯ ИЛИ НЕИСПОЛЬЗОВАНИЯ ЭТОЙ ПРОГРАММЫ"
            );


    // Dismissing an alert shown this way returns to the screen that was current before it.
    display.setCurrent(alert);
  }

}
