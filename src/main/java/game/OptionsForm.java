/*
 * A settings form keeps the game options in plain fields, mirrors them into choice groups and text
 * fields, and persists them as record 1 of the "Options1" record store. The constructor loads the
 * stored values first, builds the controls, and then copies the fields into them. OK reads the
 * controls back into the fields and writes the record, Cancel refills the controls from the
 * fields, and either one returns to the board canvas. Once closeStore runs, saves are skipped.
 */
package game;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class OptionsForm extends Form implements CommandListener {
  boolean useShapes;
  boolean clap;
  boolean sound;
  int addNewMode;
  boolean oneClick;
  /**
   * Holds the selected index in colorGroup, not the number of colors: 0 picks the first entry "3",
   * and the default 2 picks "5".
   */
  int colorCount;
  int width; // cells
  int height; // cells
  /**
   * Null when the store could not be opened or after closeStore, and saveSettings then returns
   * without writing.
   */
  RecordStore store;
  ChoiceGroup behaviorGroup;
  ChoiceGroup addGroup;
  ChoiceGroup shapeGroup;
  ChoiceGroup colorGroup;
  TextField widthField;
  TextField heightField;
  Display display;
  BoardCanvas parent;

  OptionsForm(Display display, BoardCanvas parent) {
    super("Options");
    this.display = display;
    this.parent = parent;
    // Must run before applySettings fills the controls, and after parent is set, because the
    // default sizes come from the canvas.
    loadSettings();
    behaviorGroup = new ChoiceGroup("Поведение", Choice.MULTIPLE);
    behaviorGroup.append("Одиночный клик", null);
    behaviorGroup.append("Хлопушка", null);
    behaviorGroup.append("Звук", null);
    append(behaviorGroup);
    addGroup = new ChoiceGroup("Добавлять новые", Choice.EXCLUSIVE);
    addGroup.append("нет", null);
    addGroup.append("при верт. сдвиге", null);
    addGroup.append("при гориз. сдвиге", null);
    append(addGroup);
    shapeGroup = new ChoiceGroup("Вид", Choice.EXCLUSIVE);
    shapeGroup.append("Шарики", null);
    shapeGroup.append("Click-o-mania", null);
    append(shapeGroup);
    colorGroup = new ChoiceGroup("Цветов", Choice.EXCLUSIVE);
    colorGroup.append("3", null);
    colorGroup.append("4", null);
    colorGroup.append("5", null);
    append(colorGroup);
    widthField = new TextField("Ширина", "0", 3, TextField.NUMERIC);
    append(widthField);
    heightField = new TextField("Высота", "0", 3, TextField.NUMERIC);
    append(heightField);
    applySettings();
    addCommand(new Command("OK", Command.OK, 0));
    addCommand(new Command("Отмена", Command.CANCEL, 1));
    setCommandListener(this);
  }

  public final void commandAction(Command c, Displayable d) {
    int type = c.getCommandType();
    if (type == Command.OK) {
      collectSettings();
    } else if (type == Command.CANCEL) {
      // Refilling the controls from the unchanged fields discards the user's edits.
      applySettings();
    }
    display.setCurrent(parent);
  }

  final void applySettings() {
    behaviorGroup.setSelectedIndex(0, oneClick);
    behaviorGroup.setSelectedIndex(1, clap);
    behaviorGroup.setSelectedIndex(2, sound);
    addGroup.setSelectedIndex(addNewMode, true);
    // Index 0 is the shapes entry, so true maps to 0 and false to 1.
    shapeGroup.setSelectedIndex((useShapes ? 0 : 1), true);
    colorGroup.setSelectedIndex(colorCount, true);
    widthField.setString(Integer.toString(width));
    heightField.setString(Integer.toString(height));
  }

  final void collectSettings() {
    oneClick = behaviorGroup.isSelected(0);
    clap = behaviorGroup.isSelected(1);
    sound = behaviorGroup.isSelected(2);
    addNewMode = addGroup.getSelectedIndex();
    useShapes = shapeGroup.isSelected(0);
    colorCount = colorGroup.getSelectedIndex();
    try {
      // Sizes are 1 to 255, what one byte of the record holds. Text that does not parse keeps the
      // earlier value, but a width already parsed stays even if the height fails.
      width = Math.min(255, Math.max(1, Integer.parseInt(widthField.getString())));
      height = Math.min(255, Math.max(1, Integer.parseInt(heightField.getString())));
    } catch (Exception e) {
    }
    saveSettings();
  }

  final void loadSettings() {
    try {
      store = RecordStore.openRecordStore("Options1", true);
      try {
        byte[] data = store.getRecord(1);
        // A record under 4 bytes is handled like a missing one: the inner catch falls back to
        // defaults. A missing record 1 lands there too, since InvalidRecordIDException is a
        // RecordStoreException.
        if (data.length < 4) {
          throw new RecordStoreException();
        }
        useShapes = (data[0] == 1);
        addNewMode = data[1];
        oneClick = (data[2] == 1);
        colorCount = data[3];
        // Shorter records use an older layout: 4 bytes lack clap, sound and size, and 6 bytes lack
        // the size, so those settings take defaults.
        if (data.length >= 6) {
          clap = (data[4] == 1);
          sound = (data[5] == 1);
        } else {
          clap = sound = true;
        }
        if (data.length >= 8) {
          // The mask undoes Java's signed bytes, so a stored 200 reads back as 200, not -56.
          width = data[6] & 0xFF;
          height = data[7] & 0xFF;
        } else {
          // Default size fits the canvas, for example 176 pixels wide with 16-pixel cells gives 11
          // columns.
          width = parent.getWidth() / parent.cellWidth;
          height = parent.textY / parent.cellHeight;
        }
      } catch (RecordStoreException e0) {
        // no usable record: fall back to defaults
        useShapes = true;
        addNewMode = 0;
        oneClick = false;
        clap = sound = true;
        colorCount = 2;
        width = parent.getWidth() / parent.cellWidth;
        height = parent.textY / parent.cellHeight;
      }
    } catch (RecordStoreException e) {
      // If the store cannot be opened, the fields keep their Java defaults of false and 0.
      store = null;
    }

  }

  final void saveSettings() {
    if (store == null) {
      return;
    }
    // Always writes the full 8-byte layout, so the next load takes every branch that reads stored
    // values.
    byte[] data = new byte[8];
    data[0] = (byte) (useShapes ? 1 : 0);
    data[1] = (byte) addNewMode;
    data[2] = (byte) (oneClick ? 1 : 0);
    data[3] = (byte) colorCount;
    data[4] = (byte) (clap ? 1 : 0);
    data[5] = (byte) (sound ? 1 : 0);
    data[6] = (byte) width;
    data[7] = (byte) height;
    try {
      store.setRecord(1, data, 0, data.length);
    } catch (InvalidRecordIDException e0) {
      try {
        store.addRecord(data, 0, data.length);
      } catch (RecordStoreException e1) {
      }
    } catch (RecordStoreException e) {
    }

  }

  final void closeStore() {
    if (store != null) {
      try {
        // The reference is cleared only if closing succeeds.
        store.closeRecordStore();
        store = null;
      } catch (RecordStoreException e) {
      }
    }
  }
}
