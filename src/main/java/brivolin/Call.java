package brivolin;

import java.util.Date;

/**
 * One call read from the phone's call database.
 */
public class Call
{
    private int m_ID = 0;
    private int m_Duration = 0;
    private Date m_StartTime = null;
    private Date m_EndTime = null;
    private Contact m_Contact = null;
    private int m_Flag = 0;

    public int getID()
    {
        return m_ID;
    }

    public void setID(int value)
    {
        m_ID = value;
    }

    /**
     * Length of the call in seconds.
     */
    public int getDuration()
    {
        return m_Duration;
    }

    public void setDuration(int value)
    {
        m_Duration = value;
    }

    public Date getStartTime()
    {
        return m_StartTime;
    }

    public void setStartTime(Date value)
    {
        m_StartTime = value;
    }

    public Date getEndTime()
    {
        return m_EndTime;
    }

    public void setEndTime(Date value)
    {
        m_EndTime = value;
    }

    public Contact getContact()
    {
        return m_Contact;
    }

    public void setContact(Contact value)
    {
        m_Contact = value;
    }

    /**
     * Flags of the call as the phone stores them; 5 marks an outgoing call.
     */
    public int getFlag()
    {
        return m_Flag;
    }

    public void setFlag(int value)
    {
        m_Flag = value;
    }
}
