package mellatix.tango.threads;

import mellatix.tango.messages.WatcherMessage;
import mellatix.tango.test.Log;

class WatcherProtocol {

	private static final String CL = "WatcherProtocol";
	// parent watcher
	protected Watcher parent; 
	
	public WatcherProtocol(Watcher parent) {
		this.parent = parent;
	}

	public void handleWATCHEREVENT(WatcherMessage m) {
		// watcher message type
		byte type = m.getWatcherType();
		
		Log.out.println(CL+": received message from PeopleWatch", 4);	
				
		// Only INIT is handled; every other type is ignored.
		switch (type) {
		case Watcher.INIT:
			{
				Log.out.println(CL+": INIT message received", 4);
				// A length of 1 is taken as an empty INIT, and all PeopleWatch info is cleared.
				if (m.getLen() == 1) {
					// we got null INIT => pwatch == tango (not connected to any server)
					Log.out.println(CL+": null INIT from pwatch", 4);
					// throw out all data
					parent.setPeopleWatchInfo(null, null, null);
					return;
				}					
				
				// Three length-prefixed strings in the platform charset. Example: "ab", "1", "x"
				// arrive as [2,'a','b',1,'1',1,'x']; the phone starts at 2+2 = 4, its length is at
				// 3, and the last length is at 2+1+2 = 5.
				byte [] b = m.getData();
				// 0th byte contains length of first string we receive (consultantname) 
				int len = (int)b[0];
				String consultantname = new String(b, 1, len);
									
				// next byte (len+1) is the length of phone
				int lenPhone = (int)b[len+1];
				String phone = new String(b, len+1+1, lenPhone);					

				// following byte is the length of the healabid string
				int lenHealabid = (int)b[len+lenPhone+2];
				String healabid = new String(b, len+lenPhone+3, lenHealabid);

				Log.out.println(CL+": INIT with following parameters: " + consultantname+ "!" + phone + "!" + healabid, 4);
				// send data to ControlApplication

				parent.setPeopleWatchInfo(consultantname, phone, healabid);
				
				break;				
			}
		}
		
	}	
}
