/*
 * Parses a challenge feed through SAX callbacks, building one ChallengeItem per challenge element
 * and sorting it into one of three lists. startDocument resets the lists, and startElement and
 * characters collect each element's text. endElement copies that text into the current item or
 * into the credits total. Count and GetListItem read the finished lists, so they give full results
 * only after endDocument has run.
 */
package apps.jimdavislabs.battlepal;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChallengeFeedHandler extends DefaultHandler {

	boolean isChallengeItem = false;
	StringBuffer buffer = null;
	
	int credits = 0;
	int count = 0;
	ChallengeItem item = null;
	/**
	 * TreeMap keeps the keys 0, 1 and 2 in ascending order, which fixes the order in which
	 * GetListItem walks the groups.
	 */
	Map<Integer, ArrayList<ChallengeItem>> map = new TreeMap<Integer, ArrayList<ChallengeItem>>();
	
	public ChallengeFeedHandler() {}
	
	@Override
	public void startDocument() throws SAXException {
		// Clearing and re-adding the three lists lets one handler parse another document.
		// endElement needs all three keys to exist, since map.get would otherwise return null.
		map.clear();
		map.put(0, new ArrayList<ChallengeItem>()); // your turn = 0
		map.put(1, new ArrayList<ChallengeItem>()); // their turn = 1
		map.put(2, new ArrayList<ChallengeItem>()); // status 4 or higher = 2
	}
	
	@Override
	public void endDocument() throws SAXException {
		count = 0;
		for(Map.Entry<Integer, ArrayList<ChallengeItem>> entry: map.entrySet()) {
			count += entry.getValue().size();
		}
	}
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equals("challenge")) {
			isChallengeItem = true;
			item = new ChallengeItem();
		}
		// The buffer is replaced at every start tag, so endElement sees only the text gathered
		// since the most recent opening tag.
		buffer = new StringBuffer("");
	}
	
	@Override
	public void characters(char[] ch, int start, int length)  {
		buffer.append(ch, start, length);
	}
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("challenge")) {
			
			isChallengeItem = false;
			// Challenges with status 4 or more go to group 2 whatever the turn flag says. For
			// example, status 5 with your_turn 1 still lands in key 2, while status 2 with
			// your_turn 0 lands in key 1.
			int key = 2;
			if (item.Status() < 4) {
				if (item.YourTurn() == true) key = 0;
				else key = 1;
			}
			map.get(key).add(item);
		}
		else if (localName.equals("credits")) credits = Integer.parseInt(buffer.toString());
		else if(isChallengeItem) {
			// Fields are applied only inside a challenge element. Numeric fields go through
			// Integer.parseInt, which throws NumberFormatException on non-numeric text.
			String content = buffer.toString();
			if (localName.equals("id")) item.SetID(Integer.parseInt(content));
			else if (localName.equals("time")) item.SetTime(content);
			else if (localName.equals("status")) item.SetStatus(Integer.parseInt(content));
			else if (localName.equals("gid")) item.SetGameID(Integer.parseInt(content));
			else if (localName.equals("gtitle")) item.SetGameTitle(content);
			else if (localName.equals("gimage")) item.SetGameImage(content);
			else if (localName.equals("points")) item.SetPoints(Integer.parseInt(content));
			else if (localName.equals("min_version")) item.SetMinVersion(Integer.parseInt(content));
			else if (localName.equals("uid")) item.SetUserID(Integer.parseInt(content));
			else if (localName.equals("challenger")) item.SetChallenger(content);
			else if (localName.equals("cid")) item.SetChallengerID(Integer.parseInt(content));
			else if (localName.equals("opponent")) item.SetOpponent(content);
			else if (localName.equals("oid")) item.SetOpponentID(Integer.parseInt(content));
			else if (localName.equals("your_turn")) {
				// Only 1 means your turn; 0 or any other number sets it false.
				int value = Integer.parseInt(content);
				if (value == 1) item.SetYourTurn(true);
				else item.SetYourTurn(false);
			}
			else if (localName.equals("winner")) item.SetWinner(Integer.parseInt(content));
			else if (localName.equals("hour")) item.SetHour(Integer.parseInt(content));
			else if (localName.equals("min")) item.SetMin(Integer.parseInt(content));
		}
	}
	
	public int Credits() {
		return credits;
	}
	
	public int Count() {
		return count;
	}
	
	/**
	 * Positions are 1-based, and the counter skips one extra slot after each group, including an
	 * empty one. Those slots, and positions of 0 or less, return null. For example, with two items
	 * in group 0, one in group 1 and none in group 2, positions 1 and 2 give group 0's items and 3
	 * returns null. Position 4 gives group 1's item, and 5 onward return null.
	 */
	public ChallengeItem GetListItem(int pos) {
		
		int counter = 1;
		
		for(Map.Entry<Integer, ArrayList<ChallengeItem>> entry: map.entrySet()) {
			for(ChallengeItem item: entry.getValue()) {
				if(counter == pos) return item;
				counter++;
			}
			counter++;
		}
		return null;
	}
	
	/**
	 * Returns the handler's own map rather than a copy, so changes made by the caller also change
	 * what GetListItem returns.
	 */
	public Map<Integer, ArrayList<ChallengeItem>> GetMap() {
		return map;
	}
	
}
