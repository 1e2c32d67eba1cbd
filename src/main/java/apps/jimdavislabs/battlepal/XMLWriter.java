/*
 * Builds a challenge message as XML text in a growing buffer and can write that text to a fixed
 * file on external storage. The no-argument constructor starts the buffer with an XML declaration
 * and an open challenge element. A NewChallenge overload then appends one battlepal element and
 * closes both battlepal and challenge, so it belongs after that constructor and only once per
 * writer. GetXML returns the buffer, and SaveXMLToFile replaces the file with it. The String
 * constructor stores its text unchanged, so NewChallenge on such a writer appends tags after
 * whatever was given.
 */
package apps.jimdavislabs.battlepal;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class XMLWriter {
	
	private StringBuilder sb;
	
	public XMLWriter()
	{
		sb = new StringBuilder();
		sb.append("<?xml version='1.0' encoding='UTF-8'?>\n<challenge>\n");
	}
	
	public XMLWriter(String xml)
	{
		sb = new StringBuilder();
		sb.append(xml);
	}
	
	public void NewChallenge(Game game, Contact contact, int bpid, String bpname)
	{
		AddSingelTag("battlepal");
		AddXMLInt("cid", 0);
		AddXMLInt("gid", game.getId());
		AddXMLInt("challenger", bpid);
		AddXMLInt("opponent", contact.getBpid());
		AddXMLString("cname", bpname);
		AddXMLString("oname", contact.getName());
		AddXMLInt("status", -1);
		AddXMLInt("winner", 0);
		AddXMLInt("points", game.getPoints());
		// Only game id 3 gets the extra player and nbr elements, both set to 1.
		if (game.getId() == 3)
		{
			AddXMLInt("player", 1);
			AddXMLInt("nbr", 1);
		}
		EndSingelTag("battlepal");
		EndSingelTag("challenge");		
	}

	public void NewChallenge(ChallengeItem challenge)
	{
		AddSingelTag("battlepal");
		AddXMLInt("cid", 0);
		AddXMLInt("gid", challenge.GameID());
		
		// The current user is always written as the challenger
		if (challenge.UserID() == challenge.ChallengerID())
			{
				AddXMLInt("challenger", challenge.ChallengerID());
				AddXMLInt("opponent", challenge.OpponentID());
				AddXMLString("cname", challenge.Challenger());
				AddXMLString("oname", challenge.Opponent());
			}
			else
			{
				// The ids and the names are swapped together, so each name stays paired with its
				// own id.
				AddXMLInt("challenger", challenge.OpponentID());
				AddXMLInt("opponent", challenge.ChallengerID());
				AddXMLString("cname", challenge.Opponent());
				AddXMLString("oname", challenge.Challenger());
			}
		
		AddXMLInt("status", -1);
		AddXMLInt("winner", 0);
		AddXMLInt("points", challenge.Points());
		
		if (challenge.GameID() == 3)
		{
			AddXMLInt("player", 1);
			AddXMLInt("nbr", 1);
		}
		EndSingelTag("battlepal");
		EndSingelTag("challenge");		
	}

	public String GetFilePath()
	{
		return Environment.getExternalStorageDirectory().getPath() + "/Android/data/gamexmldata.xml";
	}
	
	public boolean SaveXMLToFile()
	{
		boolean status;
		
		try
		{
			File xmlFile = new File(GetFilePath());
			
			if(xmlFile.exists())
				xmlFile.delete();
			
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(xmlFile));
			try
			{
				bufferedWriter.write(GetXML());
			}
			finally
			{
				// Closing in finally releases the file even if the write throws; the exception
				// still reaches the catch and the method returns false.
				bufferedWriter.close();
			}
			
			status = true;
		}
		catch (IOException e) 
		 {
			System.out.println("File exception: " + e.toString()); 
			status = false;
		}
		return status;
	}
	
	public String GetXML()
	{
		return sb.toString();
	}

	private void AddSingelTag(String tag)
	{
		String str = String.format("<%s>\n",  tag);
		sb.append(str);
	}
	
	private void EndSingelTag(String tag)
	{
		String str = String.format("</%s>\n",  tag);
		sb.append(str);
	}
	
	private void AddXMLString(String tag, String data)
	{
		// Escape markup characters so names cannot break the document
		String escaped = data == null ? null
				: data.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		String str = String.format("<%s>%s</%s>\n", tag, escaped, tag);
		sb.append(str);
	}
	
	private void AddXMLInt(String tag, int data)
	{
		String str = String.format("<%s>%d</%s>\n", tag, data, tag);
		sb.append(str);
	}
}
