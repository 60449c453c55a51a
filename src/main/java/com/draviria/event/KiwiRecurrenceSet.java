/*
 * Combines a start date with lists of recurrence rules, exception rules, extra dates and excluded
 * dates, and computes the dates an event occurs on. Occurrences are built by adding rule results
 * and extra dates, then removing exception-rule results and excluded dates, so exclusions always
 * win. The lists are filled from raw rule strings by setDataFromStartDate, which builds one
 * KiwiEventRecurrence per rule string from the event's start, end and time zone. The computed
 * dates then feed per-occurrence event copies, last-date and first-date calculations, and a
 * readable summary.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;

public class KiwiRecurrenceSet {
	
	private Date dtstart;
	private ArrayList<KiwiEventRecurrence> rrules;
	private ArrayList<KiwiEventRecurrence> exrules;
	private ArrayList<Date> exdates;
	private ArrayList<Date> rdates;

	public KiwiRecurrenceSet() {
		this.rrules = new ArrayList<KiwiEventRecurrence>();
		this.exrules = new ArrayList<KiwiEventRecurrence>();
		this.exdates = new ArrayList<Date>();
		this.rdates = new ArrayList<Date>();
	}
	
	/**
	 * Takes the start, end, rule strings, date lists and time zone from the event and builds the
	 * lists through setDataFromStartDate.
	 */
	public KiwiRecurrenceSet(KiwiEvent event) {
		
		this( event.getDtStart(), event.getDtEnd(),
			  event.getrRule(), event.getExRule(),
			  event.getrDate(), event.getExDate(), event.getTimeZone() );
	}

	public KiwiRecurrenceSet(Date startDate, Date endDate, String rRule, String exRule, ArrayList<Date> rDate, ArrayList<Date> exDate, TimeZone timeZone) {
		
		setDataFromStartDate(startDate, endDate, rRule, exRule, rDate, exDate, timeZone);
	}

	public ArrayList<KiwiEventRecurrence> getRrules() {
		return rrules;
	}

	/**
	 * A null argument is ignored, so the list stays non-null; a non-null list is stored directly,
	 * not copied.
	 */
	public void setRrules(ArrayList<KiwiEventRecurrence> rrules) {
		if (rrules != null)
			this.rrules = rrules;
	}

	public ArrayList<KiwiEventRecurrence> getExrules() {
		return exrules;
	}

	public void setExrules(ArrayList<KiwiEventRecurrence> exrules) {
		if (exrules != null)
			this.exrules = exrules;
	}

	public ArrayList<Date> getExdates() {
		return exdates;
	}

	public void setExdates(ArrayList<Date> exdates) {
		if (exdates != null)
			this.exdates = exdates;
	}

	public ArrayList<Date> getRdates() {
		return rdates;
	}

	public void setRdates(ArrayList<Date> rdates) {
		if (rdates != null)
			this.rdates = rdates;
	}

	public Date getDtstart() {
		return dtstart;
	}

	public void setDtstart(Date dtstart) {
		this.dtstart = dtstart;
	}
	
	public void addRRule(KiwiEventRecurrence rrule)
	{
		if (rrules == null)
			rrules = new ArrayList<KiwiEventRecurrence>();
		
		if (rrule != null)
			rrules.add(rrule);
	}
	
	public void addExRule(KiwiEventRecurrence exrule)
	{
		if (exrules == null)
			exrules = new ArrayList<KiwiEventRecurrence>();
		
		if (exrule != null)
			exrules.add(exrule);
	}
	
	/**
	 * Removal uses equals and expects the list to be non-null, which holds unless a null was
	 * assigned some other way.
	 */
	public void removeRRule(KiwiEventRecurrence rrule)
	{
		rrules.remove(rrule);
	}
	
	public void removeExRule(KiwiEventRecurrence exrule)
	{
		exrules.remove(exrule);
	}
	
	public void addRDate(Date date)
	{
		if (rdates == null)
			rdates = new ArrayList<Date>();
		
		if (date != null)
			rdates.add(date);
	}
	
	public void addExDate(Date date)
	{
		if (exdates == null)
			exdates = new ArrayList<Date>();
		
		if (date != null)
			exdates.add(date);
	}
	
	public void removeRDate(Date date)
	{
		rdates.remove(date);
	}
	
	public void removeExDate(Date date)
	{
		exdates.remove(date);
	}
	
	public void clearRRules() {
		
		rrules.clear();
	}
	
	public void clearRDates() {
		
		rdates.clear();
	}
	
	public void clearExRules() {
		
		exrules.clear();
	}
	
	public void clearExDates() {
		
		exdates.clear();
	}
	
	/**
	 * Empties all four lists but keeps them allocated; dtstart is left unchanged.
	 */
	public void clear() {
		
		if (LangUtils.isNotEmpty(rrules))
			rrules.clear();
		
		if (LangUtils.isNotEmpty(exrules))
			exrules.clear();
		
		if (LangUtils.isNotEmpty(rdates))
			rdates.clear();
		
		if (LangUtils.isNotEmpty(exdates))
			exdates.clear();
	}
	
	/**
	 * Replaces all four lists with new ones, so a second call resets the set rather than appending
	 * to it. Each non-empty rule string becomes a single KiwiEventRecurrence anchored on the given
	 * start, end and time zone.
	 */
	public void setDataFromStartDate(Date startDate, Date endDate, String rRule, String exRule, ArrayList<Date> rDate, ArrayList<Date> exDate, TimeZone timeZone)
	{
		dtstart = startDate;
		rrules = new ArrayList<KiwiEventRecurrence>();
		exrules = new ArrayList<KiwiEventRecurrence>();
		exdates = new ArrayList<Date>();
		rdates = new ArrayList<Date>();
		
		if (LangUtils.isNotEmpty(rRule))
		{
			KiwiEventRecurrence recurr = new KiwiEventRecurrence(startDate, endDate, timeZone, rRule);
			addRRule(recurr);
		}
		
		if (LangUtils.isNotEmpty(exRule))
		{
			KiwiEventRecurrence recurr = new KiwiEventRecurrence(startDate, endDate, timeZone, exRule);
			addExRule(recurr);
		}
		
		if (LangUtils.isNotEmpty(rDate))
		{
			for (Date date : rDate) {
				addRDate(date);
			}
		}
		
		if (LangUtils.isNotEmpty(exDate))
		{
			for (Date date : exDate) {
				addExDate(date);
			}
		}
	}
	
	public void setDataFromEvent(KiwiEvent event)
	{
		setDataFromStartDate(event.getDtStart(), event.getDtEnd(), event.getrRule(), event.getExRule(), event.getrDate(), event.getExDate(), event.getTimeZone());
	}

	/**
	 * Dates are gathered as millisecond values in a HashSet, so a time produced by both a rule and
	 * an extra date appears once. Exclusions run after all additions, so an excluded date also
	 * removes a matching extra date.
	 */
	public ArrayList<Date> occurencesBetween(Date start, Date end)
	{
		HashSet<Long> dates = new HashSet<Long>();
		
		// Add the RRule occurrences.
		if (LangUtils.isNotEmpty(rrules)) {
			
			for (KiwiEventRecurrence recurr : rrules) {
				
				ArrayList<Long> recurs = recurr.allOccurencesSince(start.getTime(), end.getTime());
				dates.addAll(recurs);
			}
		}
		
		// Add the RDATE occurrences.
		if (LangUtils.isNotEmpty(rdates)) {
			
			for (Date rdate : rdates) {
				
				// An extra date is kept only when laterDate and earlierDate both return that same
				// instance, meaning it lies within start and end.
				if (LangUtils.laterDate(rdate, start) == rdate && LangUtils.earlierDate(rdate, end) == rdate) {
					
					dates.add(rdate.getTime());
				}
			}
		}
		
		// Remove the EXRULE occurrences.
		if (LangUtils.isNotEmpty(exrules)) {
			
			for (KiwiEventRecurrence exrule : exrules) {
				
				ArrayList<Long> excludes = exrule.allOccurencesSince(start.getTime(), end.getTime());
				
				dates.removeAll(excludes);
			}
		}
		
		// Remove the EXDATE occurrences.
		if (LangUtils.isNotEmpty(exdates)) {
			
			for (Date date : exdates) {
				dates.remove(date.getTime());
			}
		}
		
		// The list follows HashSet iteration order, so callers must not assume it is sorted.
		ArrayList<Date> array = new ArrayList<Date>();
		
		Iterator<Long> it = dates.iterator();
		while (it.hasNext()) {
			array.add(new Date(it.next()));
		}
		
		return array;
	}
	
	/**
	 * Each occurrence gets its own copy of the event, with the start moved to that date, the end
	 * set to that date plus event.getDuration(), and the recurrence ID set to the date's
	 * milliseconds as a string; a time of 1000 gives the ID "1000".
	 */
	public ArrayList<KiwiEvent> calculateEventInstancesBetween(Date start, Date end, KiwiEvent event)
	{
		ArrayList<Date> calculatedDates = occurencesBetween(start, end);
		ArrayList<KiwiEvent> array = new ArrayList<KiwiEvent>(calculatedDates.size());
		
		for (final Date date : calculatedDates) {
			
			KiwiEvent eventCopy = event.copyEvent();
			eventCopy.setDtStart(date);
			eventCopy.setDtEnd(LangUtils.dateByAddingTimeInterval(date, event.getDuration()));
			eventCopy.setRecurrenceID(String.valueOf(date.getTime()));
			
			array.add(eventCopy);
		}
		
		return array;
	}
	
	/**
	 * A date matches when any rule's checkDay accepts it or it equals an extra date. Exception
	 * rules and excluded dates are checked afterwards and reset the result to false, so exclusions
	 * win.
	 */
	public boolean checkDate(Date date)
	{
		boolean result = false;

		for(KiwiEventRecurrence recur : rrules)
			if(recur.checkDay(date))
			{
				result = true;
				break;
			}

		for(Date rdate : rdates)
			if(rdate.equals(date))
			{
				result = true;
				break;
			}

		for(KiwiEventRecurrence exrule : exrules)
			if(exrule.checkDay(date))
			{
				result = false;
				break;
			}
		
		for(Date rdate : exdates)
			if(rdate.equals(date))
			{
				result = false;
				break;
			}

		return result;
	}

	/**
	 * The rule strings are joined with no separator between them. Returns null only when the list
	 * is null.
	 */
	public String rRuleString() {

		if(rrules != null)
		{
			StringBuilder str = new StringBuilder();

			for(int i=0; i<rrules.size();i++)
			{
				KiwiEventRecurrence recurr = rrules.get(i);
				str.append(recurr.getRule());
			}

			return str.toString();
		}
		else
			return null;
	}

	public String exRuleString() {

		if(exrules != null)
		{
			StringBuilder str = new StringBuilder();

			for(int i=0; i<exrules.size();i++)
			{
				KiwiEventRecurrence exrule = exrules.get(i);
				str.append(exrule.getRule());
			}

			return str.toString();
		}
		else
			return null;
	}
	
	/**
	 * Takes the latest time across the last occurrence of every rule and every extra date, then
	 * adds the duration. With no rules or extra dates, the base time is 0.
	 */
	public Date calculateLastDateWithDuration(long duration)
	{
		long latest = 0;
		
		// Check the list of Rrules first.
		for (KiwiEventRecurrence rrule : rrules) {
			long lastTime = rrule.lastOccurrenceDateTime();
			latest = LangUtils.max(latest, lastTime);
		}
		
		// Then check the list of Rdates as well.
		for (Date rdate : rdates) {
			long lastTime = rdate.getTime();
			latest = LangUtils.max(latest, lastTime);
		}
		
		// Clamps to avoid overflow; for example, latest = MAX-10 with duration 100 gives -90, so
		// latest becomes MAX-100 and the sum is exactly Long.MAX_VALUE.
		if (Long.MAX_VALUE - latest - duration < 0) {
			latest = Long.MAX_VALUE - duration;
		}
		latest = LangUtils.min(Long.MAX_VALUE, latest + duration);
		
		return new Date(latest);
	}
	
	/**
	 * Returns the earliest of dtstart and the extra dates; if dtstart is null, the first extra
	 * date seeds the search, and with neither present the result is null.
	 */
	public Date calculateFirstDate() {
		
		Date first = dtstart;
		
		for (Date date : rdates) {
			
			if (first == null) first = date;
			else if (LangUtils.earlierDate(date, first) == date) {
				
				first = date;
			}
		}
		
		return first;
	}
	
	/**
	 * Rules are re-anchored on the new start and end through copyWithBeginDate, while extra and
	 * excluded dates are added unchanged to the new set.
	 */
	public KiwiRecurrenceSet copyWithDate(Date date, Date enddate) {
		
		KiwiRecurrenceSet recurrSet = new KiwiRecurrenceSet();
		recurrSet.setDtstart(date);
		
		for (KiwiEventRecurrence recurr : rrules) {
			recurrSet.addRRule(recurr.copyWithBeginDate(date, enddate));
		}
		
		for (KiwiEventRecurrence exrule : exrules) {
			recurrSet.addExRule(exrule.copyWithBeginDate(date, enddate));
		}
		
		for (Date rdate : rdates) {
			recurrSet.addRDate(rdate);
		}
		
		for (Date exdate : exdates) {
			recurrSet.addExDate(exdate);
		}
		
		return recurrSet;
	}
	
	/**
	 * Only the first rule and the first exception rule are described. The extra and excluded dates
	 * follow as "MMM dd, yyyy" values separated by commas, each list joined with " and " when a
	 * rule summary comes before it.
	 */
	public String summary()
	{
		StringBuilder repeat = new StringBuilder();

		SimpleDateFormat formatter;

		KiwiEventRecurrence rrule = LangUtils.getFirstObj(rrules);
		if (rrule != null) {
			
			repeat.append(rrule.summary());
		}
		if (LangUtils.isNotEmpty(rdates))
		{
			formatter = new SimpleDateFormat("MMM dd, yyyy");
			
			if (rrule != null)
				repeat.append(" and ");
			else
				repeat.append(" on ");
			
			for(int i = 0; i < rdates.size(); i++) {

				Date date = rdates.get(i);
				repeat.append(formatter.format(date));
				if(i < rdates.size()-1)
					repeat.append(", ");
			}
		}
		
		KiwiEventRecurrence exrule = LangUtils.getFirstObj(exrules);
		if (exrule != null) {
			
			repeat.append(LangUtils.format(" except %s", exrule.summary()));
		}
		if (LangUtils.isNotEmpty(exdates))
		{
			formatter = new SimpleDateFormat("MMM dd, yyyy");
			
			if (exrule != null)
				repeat.append(" and ");
			else
				repeat.append(" except on ");
			
			for(int i = 0; i < exdates.size(); i++) {

				Date date = exdates.get(i);
				repeat.append(formatter.format(date));
				if(i < exdates.size()-1)
					repeat.append(", ");
			}
		}

		return repeat.toString();
	}
	

}
