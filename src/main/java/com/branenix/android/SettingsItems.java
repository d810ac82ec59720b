/*
 * One row of the settings list: a title, a subtext and a type code (1 header, 2 profile field, 3
 * link) that picks its layout. Only the subtext can change, after a successful save.
 */
package com.branenix.android;

public class SettingsItems {
 
    private String mainText;
    private String subText;
    private int type;
    
    public SettingsItems(String mainText, String subText,
            int type) {
        this.mainText = mainText;
        this.subText = subText;
        this.type = type;
    }
 
    public String getMainText() {
        return mainText;
    }
    
    public String getSubText() {
        return subText;
    }
 
    public int getType() {
        return type;
    }
 
	public void setSubText(String subText) {
		this.subText = subText;	
	}
}
