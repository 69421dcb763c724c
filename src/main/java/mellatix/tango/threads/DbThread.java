package mellatix.tango.threads;

import mellatix.tango.structures.ApplicationSets;
import mellatix.tango.structures.Applications;
import mellatix.tango.structures.DbSessions;
import mellatix.tango.structures.Participants;
import mellatix.tango.structures.Users;

/**
 * The server's database: applications, sessions, participants, users and application sets.
 * The protocol locks it while it reads and changes the tables.
 */
public class DbThread extends Thread {

  private Applications applications = new Applications();
  private DbSessions sessions = new DbSessions();
  private Participants participants = new Participants();
  private Users users;
  private ApplicationSets applicationSets = new ApplicationSets();

  public DbThread(boolean passwordMode, String passwordFile) {
    super("DbThread");
    users = new Users(passwordMode, passwordFile);
  }

  public Applications getApplications() {return applications;}
  public DbSessions getSessions() {return sessions;}
  public Participants getParticipants() {return participants;}
  public Users getUsers() {return users;}
  public ApplicationSets getApplicationSets() {return applicationSets;}
}
