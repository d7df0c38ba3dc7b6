package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class InputTextBox extends TextBox implements CommandListener, UiCommands {

  public Displayable prev = null;
  public EditableField textSink;

  /**
   * field.label5 is the title, field.label the initial text, and field.index is passed as the
   * TextBox constraints. Input is capped at 20000 characters.
   */
  public InputTextBox(EditableField field) {
    super(field.label5, field.label, 20000, field.index);
    textSink = field;
    super.setCommandListener(this);
    super.addCommand(okCommand);
    // Captures the screen shown before this box, so OK can return to it.
    prev = Z7Socrates.getCurrentDisplayable();
    
    setInitialInputMode("MIDP_LOWERCASE_LATIN");
  }

  public final void commandAction(Command command, Displayable d)
  {
    LogCanvas.getInstance().debug(this.isShown() + "EE Command:" + command.getLabel()+" D:"+d.getClass().getName());
  
    // Only OK is handled; any other command leaves the box on screen.
    if (command == okCommand)
    {      
      textSink.setText(this.getString());
      
      // Canvas screens get full-screen mode back before being shown again.
      if (prev instanceof Canvas) {
          Canvas c = (Canvas) prev;
          c.setFullScreenMode(true);
      }
      
      Z7Socrates.showDisplayable(prev);
    }
  }

}
