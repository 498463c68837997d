package edu.virginia.cs.escjava;

import java.util.Vector;

/**
 * Holds one reported message with its position, severity and source. After construction only the
 * text and the list of detail lines change.
 */
public final class EscjavaMessage {

    // Static constants

    // The severity level used if none was specified.
    private static final SeverityLevel DEFAULT_SEVERITY = SeverityLevel.ERROR;

    // Instance members

    // The line number and column number associated with the audit
    // event (if any). Line and column numbers are numbered from 1.
    // If no line and/or column number is known they are set to 0.
    private final int mLineNo;
    private final int mColNo;

    // The message which fired.
    private final String mDescription;

    // The full text of the message after the translation
    // has been applied.
    private String mText;

    // The severity level for the message.
    private final SeverityLevel mSeverityLevel;

    // The source name of the check that caused this event.
    private final String mSourceName;

    // detailed error message
    private Vector detailedMessage;
    
   
    /**
     * Creates a new <code>EscjavaMessage</code> instance.
     */
    public EscjavaMessage(int aLineNo,int aColNo,
            String aDescription, SeverityLevel aSeverityLevel,
            String aSourceName)
    {
        mLineNo = aLineNo;
        mColNo = aColNo;
        mDescription = aDescription;
        mSeverityLevel = aSeverityLevel;
        mSourceName = aSourceName;
        // Text starts empty rather than null until setText supplies the translated form.
        mText = "";
        detailedMessage = new Vector();
    }

    /**
     * Returns the live vector, so lines a caller adds here show up in this message too.
     */
    public Vector getDetailedMessage(){
	return detailedMessage;
    }
    

    public void setText(String aText)
    {
        mText = aText;
    }

    public void addMessage(String message) {
	    detailedMessage.add(message);
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getText()
    {
        return mText;
    }

    public int getLineNo()
    {
        return mLineNo;
    }

    public int getColumnNo()
    {
        return mColNo;
    }

    /**
     * @return the severity level of this audit event
     */
    public SeverityLevel getSeverityLevel()
    {
        return mSeverityLevel;
    }


    /**
     * @return the source name of the check that caused this event. The
     *         source name is often the class name of the check, but this
     *         is not necessarily true.
     */
    public String getSourceName()
    {
        return mSourceName;
    }

    /**
     * The copy keeps position, description, severity and source. The constructor resets text and
     * details, so the copy starts with empty text and no detail lines.
     */
    public Object clone() 
    {
        return new EscjavaMessage(getLineNo(), getColumnNo(),
            getDescription(), getSeverityLevel(), getSourceName());
    }
    
}
