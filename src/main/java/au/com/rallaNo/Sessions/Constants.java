/*
 * Holds string keys shared across the Sessions screens, reached through the static arguments and
 * spKey instances. These are bundle argument names, the fragment-name values AgendaActivity
 * compares, and one shared-preference key.
 */
package au.com.rallaNo.Sessions;

public class Constants {
    final public static int BUTTON_ID_BASE = 100000;

    public static Arguments arguments = new Arguments();

    public static SharedPreference spKey = new SharedPreference();

    public static class SharedPreference {
        public String selectedUserTypes = "SelectedUserTypes";
    }

    public static class Arguments {
        public String sessionId = "SessionID";

        public String speakerId = "SpeakerID";

        public String streamId = "StreamID";

        public String locationId = "LocationID";

        public String roomId = "RoomID";

        /**
         * This is the intent extra whose value AgendaActivity compares with speaker and sessions.
         */
        public String fragmentNameKey = "fragmentName";

        public String speaker = "speaker";

        public String location = "location";

        public String sessions = "sessions";
    }
}
