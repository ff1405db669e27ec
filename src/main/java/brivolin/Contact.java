package brivolin;

/**
 * A person from the phone's address book, with one of their phone numbers.
 */
public class Contact
{
    /**
     * Constructor.
     * @param FirstName First name of the contact.
     * @param LastName Last name of the contact.
     * @param Number Phone number of the contact.
     */
    public Contact (String FirstName, String LastName, String Number)
    {
        m_FirstName = FirstName;
        m_LastName = LastName;
        m_Number = Number;
    }

    private String m_FirstName = "";
    private String m_LastName = "";
    private String m_Number = "";

    public String getFirstName()
    {
        return m_FirstName;
    }

    public String getLastName()
    {
        return m_LastName;
    }

    public String getNumber()
    {
        return m_Number;
    }
}
