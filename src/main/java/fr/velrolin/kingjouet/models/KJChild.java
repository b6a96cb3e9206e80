/*
 * Mutable holder for one child's first name, gender, birth date and relationship label. Values are
 * set through setters and read back unchanged through getters, without any validation.
 */
package fr.velrolin.kingjouet.models;

import java.util.Date;

public class KJChild {
    // Private variables
    private String mFirstName;
    private String mGender;
    /**
     * The Date reference is stored as given. Later changes to the caller's Date object therefore
     * show through here.
     */
    private Date mBirthDate;
    private String mParentLink;

    // Getters
    public String getFirstName() { return mFirstName; }
    public String getGender() { return mGender; }
    public Date getBirthDate() { return mBirthDate; }
    public String getParentLink() { return mParentLink; }

    // Setters
    public void setFirstName(String firstName) { mFirstName = firstName; }
    public void setGender(String gender) { mGender = gender; }
    public void setBirthDate(Date birthDate) { mBirthDate = birthDate; }
    public void setParentLink(String parentLink) { mParentLink = parentLink; }

    @Override
    public String toString() {
        // Fields that are not set print as "null".
        return String.format("CHILD: %s %s %s %s", mFirstName, mGender, mBirthDate, mParentLink);
    }
}
