/*
 * Shows a form with a numeric game field of up to 100 characters, a phone-number field of up to
 * 150, and Share and Back commands. Back returns the canvas to its display; Share passes both
 * strings to the canvas only when both fields are non-empty.
 */
package TalvaRix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class KCEditForm extends Form implements CommandListener {
	/***************************************************************
	 * DECLARATIONS
	 **************************************************************/
	private KCCanvas m_KCCanvas;

	private TextField m_tfGame = null;

	private TextField m_tfCLI = null;

	private String[] m_sContent;

	/***************************************************************
	 * CONSTRUCTORS
	 **************************************************************/
	public KCEditForm(KCCanvas _KCCanvas) {
		super(LocalizationSupport.getMessage("keyShareGame"));
		m_KCCanvas = _KCCanvas;
		Initialise();
	}

	/***************************************************************
	 * PRIVATE METHODS
	 **************************************************************/
	private void Initialise() {
		try {
			setCommandListener(this);
			addCommand(new Command(LocalizationSupport.getMessage("keyShare"),
					Command.OK, 1));
			addCommand(new Command(LocalizationSupport.getMessage("keyBack"),
					Command.CANCEL, 1));

			m_tfGame = new TextField(LocalizationSupport
					.getMessage("keyGame"), "", 100, TextField.NUMERIC);
			m_tfCLI = new TextField(LocalizationSupport.getMessage("keyCLI"),
					"", 150, TextField.PHONENUMBER);
			append(m_tfGame);
			append(m_tfCLI);

		} catch (Exception e) {
			// Any failure during setup is only printed, leaving the form as built so far.
			e.printStackTrace();
		}
	}

	private boolean ProcessFormData() {
		if (m_tfGame.size() == 0)
			return false;
		if (m_tfCLI.size() == 0)
			return false;
		return true;
	}

	public void commandAction(Command command, Displayable displayable) {
		// Commands are told apart by comparing their labels with the localised texts. The Back
		// check runs first and would win if both texts were equal, and Share with an empty field
		// does nothing.
		if (0 == command.getLabel().compareTo(
				LocalizationSupport.getMessage("keyBack"))) {
			m_KCCanvas.resetDisplay();
		} else if (0 == command.getLabel().compareTo(
				LocalizationSupport.getMessage("keyShare"))
				&& ProcessFormData()) {
			m_KCCanvas.processFormData(m_tfGame.getString(), m_tfCLI
					.getString());
		}
	}
}
