package mellatix.tango.structures;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The application set each logged-in user announced (UID -> set).
 */
public class ApplicationSets {

	private Hashtable sets = new Hashtable();

	public void addSet(Integer uid, Vector set) {sets.put(uid, set);}
	public void removeSet(Integer uid) {sets.remove(uid);}
	public Hashtable getAllSets() {return sets;}
}
