/*
 * Immutable record of one button's number, caption and station. Builder starts from a copy of an
 * existing record, or from 0 and nulls, lets fields be changed in chained calls, and create builds
 * a new instance.
 */
package net.jalrilia.fahrplan3.dao;

public class ButtonConfiguration {
    /**
     * ButtonDAO.updateButtonConfiguration also uses this as the button's index in the stored list.
     */
    public final int     ID;
    public final String  CAPTION;
    public final String  STATION;

    public ButtonConfiguration(int ID, String CAPTION, String STATION) {
        this.ID = ID;
        this.CAPTION = CAPTION;
        this.STATION = STATION;
    }

    public static class Builder {
        private int    mID;
        private String mCaption;
        private String mStation;

        public Builder(ButtonConfiguration buttonConfig) {
            // A null argument leaves the defaults: 0 for the ID and null for caption and station.
            if (buttonConfig != null) {
                mID = buttonConfig.ID;
                mCaption = buttonConfig.CAPTION;
                mStation = buttonConfig.STATION;
            }
        }

        public Builder set(int ID, String CAPTION, String STATION) {
            mID = ID;
            mCaption = CAPTION;
            mStation = STATION;
            return this;
        }

        public Builder setID(int ID) {
            mID = ID;
            return this;
        }

        public Builder setCaption(String CAPTION) {
            mCaption = CAPTION;
            return this;
        }

        public Builder setStation(String STATION) {
            mStation = STATION;
            return this;
        }

        public ButtonConfiguration create() {
            return new ButtonConfiguration(mID, mCaption, mStation);
        }
    }
}
