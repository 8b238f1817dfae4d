/*
 * Extracts a route from a connection detail page by string search rather than by parsing the HTML.
 * getRouteFromRouteHtml walks a JumpParser cursor forward through the flattened markup. It first
 * reads the travel date, then, for each departure marker, the time, details, station and vehicle,
 * followed by the arrival's time, details and station. Each group becomes a DBRide whose times
 * combine the date with the hour and minute, rolling the day forward across midnight. The rides
 * are then wrapped in a DBRoute.
 */
package de.selmerix.bahnlib.impl.dbahn;

import de.selmerix.bahnlib.IRide;
import de.selmerix.bahnlib.IRoute;
import de.selmerix.bahnlib.util.HtmlRefCharDecoder;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBRouteParser {
	
	/**
	 * Replaces each pair of spaces with one space and recurses until no pair remains, then trims;
	 * four spaces become two, then one. Tabs and other whitespace inside the text are kept.
	 */
	public String reduceSpaces(String pIn) {
		if(pIn.contains("  "))
			return reduceSpaces(pIn.replaceAll("  ", " "));
		return pIn.trim();
	}
	
	public IRoute getRouteFromRouteHtml(String pHtml) {
		// Starts at the current time; the page sets the date and each ride sets hour and minute,
		// while seconds and milliseconds keep the current clock's values.
		Calendar date = Calendar.getInstance();
		// Line breaks are removed so markers and the tag-stripping regex can match across what
		// were separate lines.
		JumpParser parser = new JumpParser(pHtml.replace("\n", "").replace("\r", ""));
		Pattern dateRegEx = Pattern.compile("(\\d\\d)\\.(\\d\\d)\\.(\\d\\d)");
		
		// Its result is ignored: when this marker is absent, the cursor stays at the start and the
		// date is read from the start of the text up to routeStart.
		parser.jump("id=\"dtlOpen_2\"");
		if(parser.jump("routeStart") >= 0) {
			// The date is matched in the text between the previous marker and routeStart; a
			// two-digit year yy becomes 20yy, and the month is made zero-based for Calendar.
			Matcher matcher = dateRegEx.matcher(parser.get());
			if(matcher.find()) {
				date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(1)));
				date.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
				date.set(Calendar.YEAR, Integer.parseInt("20" + matcher.group(3)));
			}
			else
				throw new RuntimeException("Could not find date!");
		} else throw new IllegalPageException("page did not contain routeStart");
		
		List<IRide> rides = new LinkedList<IRide>();
		
		while(parser.jump("<br />ab ") > 0) {
			
			// Stops at whichever of a space or a tag comes first, so get yields the time written
			// after the marker.
			parser.jump(" ", "<");
			String departureTime = HtmlRefCharDecoder.replaceHtmlEntities(parser.get().trim());
					
			// The offset of -1 starts the search at the one-character delimiter just found, so a
			// <br /> beginning at that delimiter is still found. The greedy tag regex then removes
			// everything from the first < to the last > in that span.
			parser.jump(-1, "<br />");
			String departureDetails = HtmlRefCharDecoder.replaceHtmlEntities(parser.get().replaceAll("<.*>", "").trim());
			
			// The departure station stands before the time in the markup, so the cursor goes back
			// to the last bold span at or before this line break and reads its content.
			parser.jumpBack("<span class=\"bold\">");
			parser.jump("</span>");
			String departureStation = HtmlRefCharDecoder.replaceHtmlEntities(parser.get().trim());
			
			// The next bold span after the station holds the vehicle text.
			parser.jump("<span class=\"bold\">");
			parser.jump("</span>");
			String vehicleDetails = HtmlRefCharDecoder.replaceHtmlEntities(reduceSpaces(parser.get()));
							
			parser.jump(">an ");
			
			parser.jump(" ", "<");
			String arrivalTime = HtmlRefCharDecoder.replaceHtmlEntities(parser.get().trim());
					
			parser.jump(-1, "<br />");
			String arrivalDetails = HtmlRefCharDecoder.replaceHtmlEntities(parser.get().replaceAll("<.*>", "").trim());
			
			parser.jump("<span class=\"bold\">");
			parser.jump("</span>");
			String arrivalStation = HtmlRefCharDecoder.replaceHtmlEntities(parser.get().trim());
			
			DBRide currentRide = new DBRide();
			// Times must have the form hour:minute; a missing colon or non-digit text throws.
			int arrivalHour = Integer.parseInt(arrivalTime.split(":")[0]);
			int arrivalMinute = Integer.parseInt(arrivalTime.split(":")[1]);
			
			int departureHour =  Integer.parseInt(departureTime.split(":")[0]);
			int departureMinute =  Integer.parseInt(departureTime.split(":")[1]);
			
			// The date still holds the previous ride's arrival; a departure hour earlier than that
			// one is taken as crossing midnight during the change.
			if(!rides.isEmpty() && departureHour < date.get(Calendar.HOUR_OF_DAY)) {
				date.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			date.set(Calendar.HOUR_OF_DAY, departureHour);
			date.set(Calendar.MINUTE, departureMinute);
			
			currentRide.setDepartureTime(date.getTime().getTime());
			
			// An arrival hour below the departure hour means the ride itself passes midnight:
			// departing 23:40 and arriving 00:15 gives 23 > 0, so the day advances before the
			// arrival is set.
			if(departureHour > arrivalHour) {
				date.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			date.set(Calendar.HOUR_OF_DAY, arrivalHour);
			date.set(Calendar.MINUTE, arrivalMinute);
			
			currentRide.setArrivalTime(date.getTime().getTime());
			
			currentRide.setMeansOfTravel(vehicleDetails);
			currentRide.setDepartureStation(departureStation);
			currentRide.setArrivalStation(arrivalStation);
			currentRide.setDepartureDetails(departureDetails);
			currentRide.setArrivalDetails(arrivalDetails);
			
			rides.add(currentRide);
		}
		// With no departure marker in the page, the route holds no rides.
		return new DBRoute(rides);
	}
	
	/**
	 * A non-static inner class, so creating one needs an enclosing DBRouteParser; a page without
	 * routeStart raises it, while a missing date raises a plain RuntimeException.
	 */
	public class IllegalPageException extends IllegalArgumentException {
		public IllegalPageException() {
			super();
		}

		public IllegalPageException(String s) {
			super(s);
		}

		public IllegalPageException(String message, Throwable cause) {
			super(message, cause);
		}

		public IllegalPageException(Throwable cause) {
			super(cause);
		}
	}
	
	/**
	 * Cursor over the text that keeps the previous match (pos1, pos1Term) and the current match
	 * (pos2, pos2Term); get returns the text from the end of the previous match to the start of
	 * the current one.
	 */
	private class JumpParser {
		
		final String mText;
		int pos1 = 0;
		int pos2 = 0;
		String pos1Term = "";
		String pos2Term = "";
		
		public JumpParser(String pText) {
			mText = pText;
		}
		
		/**
		 * Searches backwards from the end of the current match and puts both markers on the
		 * result, so the next jump reads on from that token; if the token is absent, both markers
		 * become -1.
		 */
		public int jumpBack(String pToken) {
			final int lastIndexOf = mText.lastIndexOf(pToken, pos2 + pos2Term.length());
			pos1 = lastIndexOf;
			pos1Term = pToken;
			pos2 = lastIndexOf;
			pos2Term = pToken;
			return lastIndexOf;
		}
		
		public int jump(String ...pToken) {
			return jump(0, pToken);
		}
		
		/**
		 * Every token is searched from the end of the current match plus the offset, and the
		 * earliest hit wins, with ties going to the token listed first. With no hit, it returns -1
		 * and leaves the cursor unchanged.
		 */
		public int jump(int pOffset, String ...pToken) {
			int earliestIndex = Integer.MAX_VALUE;
			String earliestToken = null;
			for (String token : pToken) {
				int index = mText.indexOf(token, pos2 + pos2Term.length() + pOffset);
				if(index >= 0 && index < earliestIndex) {
					earliestIndex = index;
					earliestToken = token;
				}
			}
			if(earliestToken == null) 
				earliestIndex = -1;
			else {
				pos1 = pos2;
				pos1Term = pos2Term;
				pos2 = earliestIndex;
				pos2Term = earliestToken;
			}
			return earliestIndex;
		}
		
		/**
		 * Returns -1 for a count of zero or less.
		 */
		public int jumpBack(String pToken, int pCount) {
			int index = -1;
			for(int i = 0; i < pCount; i++) {
				index = jumpBack(pToken);
			}
			return index;
		}
		
		/**
		 * Empty when the current match starts at or before the end of the previous one, as after
		 * jumpBack has put both markers on the same token.
		 */
		public String get() {
			final int start = pos1 + pos1Term.length();
			return start < pos2 ? mText.substring(start, pos2) : "";
		}
	}
}
