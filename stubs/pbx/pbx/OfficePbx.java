/*
 * Stand-in for the office PBX that BIA Phone registers to: a small in-memory replacement, not a SIP server.
 * A run or a test starts it at a host, says where it listens and which extensions it knows, and plays the
 * remote parties; the Linphone stand-in (stubs/linphone) reaches it by the account's server address.
 */
package pbx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class OfficePbx {
    private static final Map<String, OfficePbx> HOSTS = new HashMap<>();

    public final String host;
    private final Set<String> listening = new HashSet<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Consumer<Leg>> registered = new HashMap<>();
    private final Map<String, Party> parties = new HashMap<>();

    private OfficePbx(String host) {
        this.host = host;
    }

    /** Starts a PBX at this host, in place of any earlier one there. */
    public static OfficePbx start(String host) {
        OfficePbx pbx = new OfficePbx(host);
        HOSTS.put(host, pbx);
        return pbx;
    }

    public static void stopAll() {
        HOSTS.clear();
    }

    public OfficePbx listen(String transport, int port) {
        listening.add(transport.toUpperCase(Locale.ROOT) + ":" + port);
        return this;
    }

    public OfficePbx extension(String extension, String password) {
        passwords.put(extension, password);
        return this;
    }

    /** A remote party that can be dialled by its number and can call the phone. */
    public Party party(String number, String name) {
        Party party = new Party(this, number, name);
        parties.put(number, party);
        return party;
    }

    public boolean isRegistered(String extension) {
        return registered.containsKey(extension);
    }

    private static OfficePbx reach(String host, String transport, int port) {
        OfficePbx pbx = HOSTS.get(host);
        return pbx != null && pbx.listening.contains(transport.toUpperCase(Locale.ROOT) + ":" + port) ? pbx : null;
    }

    /** A REGISTER: null when it is accepted, else the PBX's reason. The phone hears incoming calls on phone. */
    public static String register(String host, String transport, int port, String extension, String password,
                                  Consumer<Leg> phone) {
        OfficePbx pbx = reach(host, transport, port);
        if (pbx == null) return "Request Timeout";
        String expected = pbx.passwords.get(extension);
        if (expected == null) return "Forbidden";
        if (!expected.equals(password)) return "Unauthorized";
        pbx.registered.put(extension, phone);
        return null;
    }

    public static void unregister(String host, String extension) {
        OfficePbx pbx = HOSTS.get(host);
        if (pbx != null) pbx.registered.remove(extension);
    }

    /** An INVITE from the phone: a leg to the party, ringing, or one whose reason says why there is none. */
    public static Leg invite(String host, String transport, int port, String number) {
        OfficePbx pbx = reach(host, transport, port);
        Party party = pbx == null ? null : pbx.parties.get(number);
        Leg leg = new Leg(party, new HashMap<>());
        if (pbx == null) leg.reason = "Request Timeout";
        else if (party == null) leg.reason = "Not Found";
        else if (party.leg != null) leg.reason = "Busy Here";
        else party.leg = leg;
        return leg;
    }

    public static class Party {
        public final OfficePbx pbx;
        public final String number;
        public final String name;
        /** What the party has heard from the phone. */
        public final StringBuilder dtmf = new StringBuilder();
        public String transferredTo = "";
        public String joinedWith = "";
        public String declinedWith = "";
        Leg leg;

        Party(OfficePbx pbx, String number, String name) {
            this.pbx = pbx;
            this.number = number;
            this.name = name;
        }

        /** "idle", "ringing" or "talking". */
        public String state() {
            return leg == null ? "idle" : leg.answered ? "talking" : "ringing";
        }

        public void answer() {
            if (leg != null && !leg.answered) {
                leg.answered = true;
                leg.phone.answered();
            }
        }

        /** Refuses the phone's ringing call with a reason, such as "Busy Here". */
        public void refuse(String reason) {
            Leg l = leg;
            leg = null;
            if (l != null) l.phone.ended(reason);
        }

        public void hangUp() {
            refuse(null);
        }

        /** Calls a registered extension; headers go in pairs of name and value. False when it can't ring. */
        public boolean call(String extension, String... headers) {
            Consumer<Leg> phone = pbx.registered.get(extension);
            if (phone == null || leg != null) return false;
            leg = new Leg(this, new HashMap<>());
            for (int i = 0; i + 1 < headers.length; i += 2) leg.headers.put(headers[i], headers[i + 1]);
            phone.accept(leg);
            return true;
        }
    }

    /** One call between the phone and a party. */
    public static class Leg {
        public interface Listener {
            void answered();

            /** The party ended the call; reason is set when it refused to answer. */
            void ended(String reason);
        }

        public final Party party;
        public final Map<String, String> headers;
        public String reason;
        Listener phone;
        boolean answered;

        Leg(Party party, Map<String, String> headers) {
            this.party = party;
            this.headers = headers;
        }

        public void listen(Listener phone) {
            this.phone = phone;
        }

        public void answer() {
            answered = true;
        }

        /** The phone ends the call; a reason when it declines one that rings. */
        public void hangUp(String declineReason) {
            if (party.leg == this) party.leg = null;
            if (declineReason != null) party.declinedWith = declineReason;
        }

        public void dtmf(char digit) {
            party.dtmf.append(digit);
        }

        public void transfer(String number) {
            party.transferredTo = number;
            hangUp(null);
        }

        /** Joins the two parties, leaving the phone out. */
        public void join(Leg other) {
            party.joinedWith = other.party.number;
            other.party.joinedWith = party.number;
            hangUp(null);
            other.hangUp(null);
        }
    }
}
