/*
 * Keeps user accounts in a plain text file, one user:password:status:fullname line per user, and
 * checks logins against it. Every lookup reopens the file and scans it from the start, so the
 * object holds no user data of its own. The per-user getters stop at the first matching line,
 * while the *Entries methods read the whole file into a table. addEntry and removeEntry rewrite
 * the file by moving it to a .tmp copy and streaming the lines back. New passwords are stored as
 * salted PBKDF2 strings, while passwordOK also accepts the older dot-separated SHA form.
 */
package mellatix.tango.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import mellatix.tango.test.Log;

/**
 * this class implements password encription algorythm and is responsible
 * for database manipulation
 */

public class PasswdManager
{
    private String passWordFileName;
    /**
     * Reused by every getShaPasswd call; digest() resets it after each use.
     */
    private MessageDigest md; // unsalted SHA of the passwords stored by older versions
    /**
     * Supplies the 16-byte salt for every password stored by addEntry.
     */
    private SecureRandom random=new SecureRandom();
    private static final String SALTED="PBKDF2$"; // prefix of a salted password: PBKDF2$salt$hash
    /**
     * passwordOK recomputes salted entries with this value, not with a count stored in the entry,
     * so changing it makes existing salted entries stop matching.
     */
    private static final int ITERATIONS=100000;

    /**
     * Only stores the file name, and the file need not exist yet. If the SHA digest cannot be
     * obtained, the error is only logged and md stays null.
     */
    public PasswdManager(String _passWordFileName) throws IOException {
        this.passWordFileName=_passWordFileName;
        try {
            md = MessageDigest.getInstance("SHA");
        }
        catch(Exception e) {
            e.printStackTrace(Log.err);
        }
    }

    /**
     * Afterwards the file name is null, so the lookup methods can no longer open the file and
     * return null.
     */
    public void close()
    {
        this.passWordFileName=null;
        this.md=null;
    }

    /**
     * Each call rescans the file. It returns null when the file is missing or no line has this
     * user name.
     */
    public String getPassword(String userName)
    {
        return retrievePassword(userName);
    }

    public String getStatus(String userName)
    {
        return retrieveStatus(userName);
    }

    public String getFullName(String userName)
    {
        return retrieveFullName(userName);
    }

    /**
     * Maps every user name to its password field. It returns null if the file cannot be opened,
     * and a failed line read ends the process with exit code 1. Lines starting with # or a space
     * are skipped, as are lines with an empty name or fewer than two colons. If a name appears
     * twice, the later line wins because put overwrites the earlier value.
     */
    public Hashtable getPasswordEntries()
    {
        File pwdFile=null;
        FileReader in=null;
        BufferedReader br=null;
        String line=null;
        String key=null;
        String passwd=null;
        Hashtable returnTable=new Hashtable();
        int col1pos=0,col2pos=0;
        //let's open password file
        try {
            pwdFile=new File(passWordFileName);
            in=new FileReader(pwdFile);
        } catch(FileNotFoundException fnf) {
            in=null;
            pwdFile=null;
            return null;
        } catch(Exception e) {
            in=null;
            pwdFile=null;
            e.printStackTrace(Log.err);
            return null;
        }

        br=new BufferedReader(in);
        do {
            line=null;
            try {
                line=br.readLine();
            } catch(Exception e) {
                Log.out.println("PasswdManager: "+e,2);
                System.exit(1);
            }
            if (line!=null&&!line.startsWith("#")&&!line.startsWith(" ")&&!line.startsWith("\n")) {
                key=null;
                passwd=null;
                col1pos=0;col2pos=0;
                // Example: for ann:PBKDF2$s$h:admin:Ann Lee, col1pos is 3 and col2pos is the colon
                // after the hash, so the field taken is PBKDF2$s$h. Base64 has no colon, so a
                // salted password never splits the field.
                col1pos=line.indexOf(':');
                col2pos=line.indexOf(':',col1pos+1);
                if (col1pos>0&&col2pos!=-1) {
                    key=line.substring(0,col1pos);
                    passwd=line.substring(col1pos+1,col2pos);
                    if (passwd==null) {
                        Log.out.println("PasswdManager: user has null password",2);
                        passwd=new String("");
                    }
                    returnTable.put(key,passwd);
                    passwd=null;
                }
            }
        } while (line!=null);
        try {br.close();} catch(IOException e) {e.printStackTrace(Log.err);}
        return returnTable;
    }

    /**
     * Same scan as getPasswordEntries, but it takes the third field, between the second and third
     * colons. Lines with fewer than three colons are skipped.
     */
    public Hashtable getStatusEntries()
    {
        File pwdFile=null;
        FileReader in=null;
        BufferedReader br=null;
        String line=null;
        String key=null;
        String status=null;
        Hashtable returnTable=new Hashtable();
        int col1pos=0,col2pos=0,col3pos=0;
        //let's open password file
        try {
            pwdFile=new File(passWordFileName);
            in=new FileReader(pwdFile);
        } catch(FileNotFoundException fnf) {
            in=null;
            pwdFile=null;
            return null;
        } catch(Exception e) {
            in=null;
            pwdFile=null;
            e.printStackTrace(Log.err);
            return null;
        }

        br=new BufferedReader(in);
        do {
            line=null;
            try {
                line=br.readLine();
            } catch(Exception e) {
                System.out.println("PasswdManager: "+e);
                System.exit(1);
            }
            if (line!=null&&!line.startsWith("#")&&!line.startsWith(" ")&&!line.startsWith("\n")) {
                key=null;
                status=null;
                col1pos=0;col2pos=0;col3pos=0;
                col1pos=line.indexOf(':');
                col2pos=line.indexOf(':',col1pos+1);
                col3pos=line.indexOf(':',col2pos+1);
                if (col2pos>0&&col1pos!=-1&&col3pos!=-1)
                {
                    key=line.substring(0,col1pos);
                    status=line.substring(col2pos+1,col3pos);
                    if (status==null) {
                        Log.out.println("PasswdManager: user has null status",2);
                        status=new String("");
                    }
                    returnTable.put(key,status);
                    status=null;
                }
            }
        } while (line!=null);
        try {br.close();} catch(IOException e) {e.printStackTrace(Log.err);}
        return returnTable;
    }

    /**
     * Takes everything after the third colon as the full name, so a name that contains colons
     * stays whole. A line ending right at the third colon gives an empty name.
     */
    public Hashtable getFullNameEntries()
    {
        File pwdFile=null;
        FileReader in=null;
        BufferedReader br=null;
        String line=null;
        String key=null;
        String fullName=null;
        Hashtable returnTable=new Hashtable();
        int col1pos=0,col2pos=0,col3pos=0,len=0;
        //let's open password file
        try {
            pwdFile=new File(passWordFileName);
            in=new FileReader(pwdFile);
        } catch(FileNotFoundException fnf) {
            in=null;
            pwdFile=null;
            return null;
        } catch(Exception e) {
            in=null;
            pwdFile=null;
            e.printStackTrace(Log.err);
            return null;
        }

        br=new BufferedReader(in);
        do {
            line=null;
            try {
                line=br.readLine();
            } catch(Exception e) {
                System.out.println("PasswdManager: "+e);
                System.exit(1);
            }
            if (line!=null&&!line.startsWith("#")&&!line.startsWith(" ")&&!line.startsWith("\n")) {
                key=null;
                fullName=null;
                col1pos=0;col2pos=0;col3pos=0;len=0;
                col1pos=line.indexOf(':');
                col2pos=line.indexOf(':',col1pos+1);
                col3pos=line.indexOf(':',col2pos+1);
                len=line.length();
                if(col2pos>0&&col1pos!=-1&&col3pos!=-1) {
                    key=line.substring(0,col1pos);
                    fullName=line.substring(col3pos+1,len);
                    if (fullName==null) {
                        Log.out.println("PasswdManager: user has null status",2);
                        fullName=new String("");
                    }
                    returnTable.put(key,fullName);
                    fullName=null;
                }
            }
        } while (line!=null);
        try {br.close();} catch(IOException e) {e.printStackTrace(Log.err);}
        return returnTable;
    }

    /**
     * Looks up the stored field and compares it with the same encoding of the given password. A
     * missing user, an unopenable file or a null input fails. An empty stored field with an empty
     * input matches. For a salted entry, splitting on $ gives PBKDF2, the salt and the hash;
     * Base64 never contains $, so index 1 is always the salt. The salt is decoded and reused, so
     * the recomputed string equals the stored one exactly when the password matches. Any other
     * stored value is compared against the unsalted SHA form.
     */
    public boolean passwordOK(String userName,String passwd){String knownPasswd=null;boolean OK=false;knownPasswd=retrievePassword(userName);if(passwd==null||knownPasswd==null) {OK=false;} else if (passwd.length()==0&&knownPasswd.length()==0) {OK=true;} else {OK=(knownPasswd.startsWith(SALTED)?getEncPasswd(passwd,Base64.getDecoder().decode(knownPasswd.split("\\$")[1])):getShaPasswd(passwd)).equals(knownPasswd);}return OK;}

    /**
     * Inserts the line for userName or replaces it. passwordNew is hashed with a fresh salt, so
     * re-adding the same password still changes the stored field. A null userName, password or
     * status makes the method return without touching the file.
     */
    public void addEntry(String userName,String passwordNew,String status,String fullName) throws IOException
    {
        if ((userName==null)||(passwordNew==null)||(status==null)) {return;}
        else {
            int position2=0;
            String thisLine=null;
            passwordNew=getEncPasswd(passwordNew);
            boolean alreadyIn=false;

            File theFile=new File(this.passWordFileName);
            File tmpFile=new File(this.passWordFileName+".tmp");
            // The file is moved aside and then rewritten under its own name. A failed rename is an
            // error only if the file exists. When there is no file yet, the reader below finds no
            // .tmp, and the output holds just the new line.
            if (!(theFile).renameTo(tmpFile)&&theFile.exists()) {throw new IOException("cannot rename "+theFile+" to "+tmpFile);}
            FileReader inputStream=null;
            BufferedReader inputBuff=null;
            FileWriter outputStream=null;
            BufferedWriter outputBuff=null;

            try {
                inputStream=new FileReader(tmpFile);
                inputBuff=new BufferedReader(inputStream);
                thisLine=inputBuff.readLine();
            } catch(FileNotFoundException f) {
                thisLine=null;
                inputBuff=null;
            }

            theFile=new File(this.passWordFileName);
            outputStream=new FileWriter(theFile);
            outputBuff=new BufferedWriter(outputStream);

            StringBuffer newLine=new StringBuffer();
            newLine.append(userName);
            newLine.append(":");
            newLine.append(passwordNew);
            newLine.append(":");
            newLine.append(status);
            newLine.append(":");
            newLine.append(fullName);

            // Copies lines unchanged, except lines whose first field equals userName. Each of
            // those is replaced in place by the new line, so the user keeps its position, and
            // every duplicate is replaced too.
            while (thisLine!=null) {
                position2=thisLine.indexOf(':');
                if (position2<0||!thisLine.substring(0,position2).equals(userName)||thisLine.startsWith("#")) {
                    outputBuff.write(thisLine,0,thisLine.length());
                    outputBuff.newLine();
                    outputBuff.flush();
                }
                else{
                    alreadyIn=true;
                    outputBuff.write(newLine.toString(),0,newLine.length());
                    outputBuff.newLine();
                    outputBuff.flush();
                }
                try {
                    thisLine=inputBuff.readLine();
                } catch(Exception e) {
                    e.printStackTrace(Log.err);
                }
            }
            // No line matched, so the user is new and goes at the end.
            if(alreadyIn==false) {
                outputBuff.write(newLine.toString(),0,newLine.length());
                outputBuff.newLine();
                outputBuff.flush();
            }
            // The .tmp copy is deleted only here, after the new file is closed, so an exception
            // thrown earlier leaves it on disk.
            if (inputBuff!=null) inputBuff.close(); outputBuff.close();tmpFile.delete();
        }
    }

    /**
     * Rewrites the file without the lines whose first field equals userName, using the same
     * rename-to-.tmp steps as addEntry. Lines starting with # are always kept. If no line matches,
     * the file is rewritten unchanged.
     */
    public void removeEntry(String userName) throws IOException
    {
        if (userName==null) {return;}

        int position=0,position2=0;
        String thisLine=null;

        File theFile=new File(this.passWordFileName);
        File tmpFile=new File(this.passWordFileName+".tmp");
        if (!(theFile).renameTo(tmpFile)&&theFile.exists()) {throw new IOException("cannot rename "+theFile+" to "+tmpFile);}

        FileReader inputStream=null;
        BufferedReader inputBuff=null;
        FileWriter outputStream=null;
        BufferedWriter outputBuff=null;

        try {
            inputStream=new FileReader(tmpFile);
            inputBuff=new BufferedReader(inputStream);
            thisLine=inputBuff.readLine();
        } catch(FileNotFoundException f) {
            thisLine=null;
            inputBuff=null;
        }

        theFile=new File(this.passWordFileName);
        outputStream=new FileWriter(theFile);
        outputBuff=new BufferedWriter(outputStream);

        while (thisLine!=null) {
            position=thisLine.indexOf(userName);
            position2=thisLine.indexOf(':');
            // keep every line except the entry being removed
            if ((position2<0)||(!thisLine.substring(0,position2).equals(userName))||(thisLine.startsWith("#"))) {
                outputBuff.write(thisLine,0,thisLine.length());
                outputBuff.newLine();
                outputBuff.flush();
            }
            try {
                thisLine=inputBuff.readLine();
            } catch(Exception e) {
                e.printStackTrace(Log.err);
            }

        }
        if (inputBuff!=null) inputBuff.close(); outputBuff.close();tmpFile.delete();    }
    /**
     * Used only when storing: the 16 random bytes become a 24-character Base64 salt.
     */
    private String getEncPasswd(String clearPassword)
    {
        //returns the salted hash of the password with a new random salt
        byte[] salt=new byte[16];
        random.nextBytes(salt);
        return getEncPasswd(clearPassword,salt);
    }

    /**
     * Derives a 256-bit key, which is 32 bytes or 44 Base64 characters, with HMAC-SHA256 over
     * ITERATIONS rounds. A missing algorithm is rethrown as an unchecked exception.
     */
    private String getEncPasswd(String clearPassword,byte[] salt)
    {
        //returns PBKDF2$salt$hash in Base64
        try {
            SecretKeyFactory factory=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            byte[] hash=factory.generateSecret(new PBEKeySpec(clearPassword.toCharArray(),salt,ITERATIONS,256)).getEncoded();
            return SALTED+Base64.getEncoder().encodeToString(salt)+"$"+Base64.getEncoder().encodeToString(hash);
        } catch(GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serves only the comparison with older entries. Each byte is written as a signed decimal, so
     * a digest starting 0x9A 0x05 yields -102.5 and so on. A SHA-1 digest gives 20 numbers joined
     * by 19 dots.
     */
    private String getShaPasswd(String clearPassword)
    {
        //returns the SHA digest of the password as dot-separated byte values
        byte[] mdRaw = null;
        StringBuffer retBuf=new StringBuffer();
        String ret=null;
        int i=0;
        md.update(clearPassword.getBytes());
        mdRaw=md.digest();
        for(i=0;i<mdRaw.length-1;i++)
            {retBuf.append((new StringBuffer(String.valueOf(mdRaw[i]))).append("."));}
        retBuf.append(String.valueOf(mdRaw[i]));
        ret=retBuf.toString();
        retBuf.setLength(0);
        mdRaw=null;
        return ret;
    }


    /**
     * Stops at the first non-comment line whose first field is userName, because the loop ends as
     * soon as passwd is set. An empty password field still counts as found, since substring yields
     * an empty string, not null.
     */
    private String retrievePassword(String userName)
    {
        File pwdFile=null;
        FileReader in=null;
        BufferedReader inbr=null;
        String line=null;
        String key=null;
        String passwd=null;
        int col1pos=0,col2pos=0;
        //let's open password file
        try {
            pwdFile=new File(passWordFileName);
            in=new FileReader(pwdFile);
        } catch(FileNotFoundException fnf) {
            in=null;
            pwdFile=null;
            return null;
        } catch(Exception e) {
            in=null;
            pwdFile=null;
	    e.printStackTrace(Log.err);
            return null;
        }

        inbr=new BufferedReader(in);
        do {
            line=null;
            try {
                line=inbr.readLine();
            } catch(Exception e) {
                Log.out.println("Users: "+e,2);
                System.exit(1);
            }
            if(line!=null&&!line.startsWith("#")&&!line.startsWith(" ")&&!line.startsWith("\n")) {
                key=null;
                passwd=null;
                col1pos=0;col2pos=0;
                col1pos=line.indexOf(':');
                col2pos=line.indexOf(':',col1pos+1);
                if (col1pos>0&&col2pos!=-1) {
                    key=line.substring(0,col1pos);
                    if (key.equals(userName)) {
                        passwd=line.substring(col1pos+1,col2pos);
                    }
                }
            }
        } while (line!=null && passwd==null);
        try {inbr.close();} catch(IOException e) {e.printStackTrace(Log.err);}
        return passwd;
    }

    /**
     * Returns the text between the second and third colons of the first matching line. A matching
     * line with fewer than three colons is passed over and the scan continues.
     */
    private String retrieveStatus(String userName)
    {
        File pwdFile=null;
        FileReader in=null;
        BufferedReader inbr=null;
        String line=null;
        String key=null;
        String status=null;
        int col1pos=0,col2pos=0,col3pos=0;
        //let's open password file
        try {
            pwdFile=new File(passWordFileName);
            in=new FileReader(pwdFile);
        } catch(FileNotFoundException fnf) {
            in=null;
            pwdFile=null;
            return null;
        } catch(Exception e) {
            in=null;
            pwdFile=null;
	    e.printStackTrace(Log.err);
            return null;
        }

        inbr=new BufferedReader(in);
        do {
            line=null;
            try {
                line=inbr.readLine();
            } catch(Exception e) {
                Log.out.println("Users: "+e,2);
                System.exit(1);
            }
            if (line!=null&&!line.startsWith("#")&&!line.startsWith(" ")&&!line.startsWith("\n")) {
                key=null;
                status=null;
                col1pos=0;col2pos=0;col3pos=0;
                col1pos=line.indexOf(':');
                col2pos=line.indexOf(':',col1pos+1);
                col3pos=line.indexOf(':',col2pos+1);
                if (col2pos>0&&col1pos!=-1&&col3pos!=-1) {
                    key=line.substring(0,col1pos);
                    if(key.equals(userName)) {
                        status=line.substring(col2pos+1,col3pos);
                    }
                }
            }
        } while (line!=null && status==null);
        try {inbr.close();} catch(IOException e) {e.printStackTrace(Log.err);}
        return status;
    }

    /**
     * Returns everything after the third colon of the first matching line with at least three
     * colons, or null if there is none.
     */
    private String retrieveFullName(String userName)
    {
        File pwdFile=null;
        FileReader in=null;
        BufferedReader inbr=null;
        String line=null;
        String key=null;
        String fullName=null;
        int col1pos=0,col2pos=0,col3pos=0,len=0;
        //let's open password file
        try {
            pwdFile=new File(passWordFileName);
            in=new FileReader(pwdFile);
        } catch(FileNotFoundException fnf) {
            in=null;
            pwdFile=null;
            return null;
        } catch(Exception e) {
            in=null;
            pwdFile=null;
	    e.printStackTrace(Log.err);
            return null;
        }

        inbr=new BufferedReader(in);
        do {
            line=null;
            try {
                line=inbr.readLine();
            } catch(Exception e) {
                Log.out.println("Users: "+e,2);
                System.exit(1);
            }
            if (line!=null&&!line.startsWith("#")&&!line.startsWith(" ")&&!line.startsWith("\n")) {
                key=null;
                fullName=null;
                col1pos=0;col2pos=0;col3pos=0;len=0;
                col1pos=line.indexOf(':');
                col2pos=line.indexOf(':',col1pos+1);
                col3pos=line.indexOf(':',col2pos+1);
                len=line.length();
                if(col1pos>0&&col2pos!=-1&&col3pos!=-1) {
                    key=line.substring(0,col1pos);
                    if(key.equals(userName)) {
                        fullName=line.substring(col3pos+1,len);
                    }
                }
            }
        } while (line!=null && fullName==null);
        try {inbr.close();} catch(IOException e) {e.printStackTrace(Log.err);}
        return fullName;
    }
}
