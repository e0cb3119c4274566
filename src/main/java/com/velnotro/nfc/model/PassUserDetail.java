/*
 * Holds one passenger's details as an int id, twelve text values and a selection flag, each with a
 * get and set pair, and can be written through Java serialization. It declares no constructor and
 * so gets the default one: every text field starts null, the id 0 and the flag false until set.
 */
package com.velnotro.nfc.model;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the runtime computes one from the class's members; adding,
 * removing or retyping a field changes that value, and bytes written before the change then fail
 * to read back with InvalidClassException.
 */
public class PassUserDetail implements Serializable {

    private int pass_id;
    private String  pass_userCode;
    private String  pass_userIDcardNo;
    private String  pass_userName;
    /**
     * The birth date is kept as text in whatever pattern it was set in; nothing here parses or
     * checks it.
     */
    private String  pass_userDob;
    private String  pass_userVisaNo;
    private String  pass_userNationality;
    private String  pass_userNationality_ID;
    private String  pass_userIDType;
    private String  pass_userMeal;
    private String  pass_userGender;
    private String  pass_userPassType;
    /**
     * This delete marker is text, not boolean, so any check on it must compare against the exact
     * text stored.
     */
    private String  pass_IsDelete;
    /**
     * Not transient, so the selection flag is serialized along with the passenger data and comes
     * back set as it was.
     */
    private boolean isSelected= false;

    public int getPass_id() {
        return pass_id;
    }

    public void setPass_id(int pass_id) {
        this.pass_id = pass_id;
    }

    public String getPass_userCode() {
        return pass_userCode;
    }

    public void setPass_userCode(String pass_userCode) {
        this.pass_userCode = pass_userCode;
    }

    public String getPass_userIDcardNo() {
        return pass_userIDcardNo;
    }

    public void setPass_userIDcardNo(String pass_userIDcardNo) {
        this.pass_userIDcardNo = pass_userIDcardNo;
    }

    public String getPass_userName() {
        return pass_userName;
    }

    public void setPass_userName(String pass_userName) {
        this.pass_userName = pass_userName;
    }

    public String getPass_userDob() {
        return pass_userDob;
    }

    public void setPass_userDob(String pass_userDob) {
        this.pass_userDob = pass_userDob;
    }

    public String getPass_userVisaNo() {
        return pass_userVisaNo;
    }

    public void setPass_userVisaNo(String pass_userVisaNo) {
        this.pass_userVisaNo = pass_userVisaNo;
    }

    public String getPass_userNationality() {
        return pass_userNationality;
    }

    public void setPass_userNationality(String pass_userNationality) {
        this.pass_userNationality = pass_userNationality;
    }

    public String getPass_userNationality_ID() {
        return pass_userNationality_ID;
    }

    public void setPass_userNationality_ID(String pass_userNationality_ID) {
        this.pass_userNationality_ID = pass_userNationality_ID;
    }

    public String getPass_userIDType() {
        return pass_userIDType;
    }

    public void setPass_userIDType(String pass_userIDType) {
        this.pass_userIDType = pass_userIDType;
    }

    public String getPass_userMeal() {
        return pass_userMeal;
    }

    public void setPass_userMeal(String pass_userMeal) {
        this.pass_userMeal = pass_userMeal;
    }

    public String getPass_userGender() {
        return pass_userGender;
    }

    public void setPass_userGender(String pass_userGender) {
        this.pass_userGender = pass_userGender;
    }

    public String getPass_userPassType() {
        return pass_userPassType;
    }

    public void setPass_userPassType(String pass_userPassType) {
        this.pass_userPassType = pass_userPassType;
    }

    public String getPass_IsDelete() {
        return pass_IsDelete;
    }

    public void setPass_IsDelete(String pass_IsDelete) {
        this.pass_IsDelete = pass_IsDelete;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Bean-style setter for a property named selected; its parameter name differs from the field,
     * so no this. is needed.
     */
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
