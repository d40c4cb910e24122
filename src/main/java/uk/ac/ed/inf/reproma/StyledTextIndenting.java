package uk.ac.ed.inf.reproma;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * When a line break is typed, carries the current line's leading white space onto the new line.
 */
public class StyledTextIndenting implements VerifyListener {
	public void verifyText(VerifyEvent e) {
		if (!e.text.equals("\n") && !e.text.equals("\r\n") && !e.text.equals("\r")) return;
		StyledText text = (StyledText) e.widget;
		int lineStart = text.getOffsetAtLine(text.getLineAtOffset(e.start));
		String before = text.getTextRange(lineStart, e.start - lineStart);
		int i = 0;
		while (i < before.length() && Character.isWhitespace(before.charAt(i))) i++;
		e.text += before.substring(0, i);
	}
}
