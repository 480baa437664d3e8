/*
 * Holds one playlist entry and builds it either from stored fields or from an M3U-style info line
 * plus its URL. The info-line constructor resets every field, parses the display name and the
 * logo, group and shift attributes, trims the URL, and then looks up the EPG id by name through
 * the application's channel info. The name therefore has to be parsed before that lookup. The
 * validity and stream checks look only at the name and URL strings.
 */
package com.seltelor.ipts;

public class Channel
{
	long id;
	String name;
	String logo;
	long playlistId;
	String epgId;
	int number;
	String group;
	String url;
	long duration;
	int timeShift;
    int sortOrder;

	public Channel()
	{
		reset();
	}
	
	public Channel(long id, String name, String url, String logo, long duration, String epgChannelId, long playlistId, int number, int timeShift, int sortOrder)
	{
		reset();
		this.id = id;
		// The string arguments are trimmed here, so name, url and logo must not be null.
		this.name = name.trim();
		this.url = url.trim();
		this.logo = logo.trim();
		this.duration = duration;
		this.epgId = epgChannelId;
		this.playlistId = playlistId;
		this.number = number;
		this.group = "";
		this.timeShift = timeShift;
        this.sortOrder = sortOrder;
	}
	
	public Channel(String line, String url)
	{
		reset();
		parseInfoLine(line);
		this.url = url.trim();
		loadEpgId();
	}

	/**
	 * Empty names or values are ignored. A logo is kept only when it starts with http, a tvg-shift
	 * such as "+3" becomes 3, and an unparsable shift resets it to 0.
	 */
	private void applyAttribute(String attrName, String attrValue)
	{
		if (attrName.length() > 0 && attrValue.length() > 0)
		{
			if (attrName.equals("tvg-logo"))
			{
				attrValue = attrValue.trim();
				if (attrValue.startsWith("http"))
					logo = attrValue;
			}
			else if (attrName.equals("group-title"))
				group = attrValue.trim();
			else if (attrName.equals("tvg-shift"))
			{
				try
				{
					timeShift = Integer.parseInt(attrValue.trim().replace("+", ""));
				}
				catch (Exception ignored)
				{
					timeShift = 0;
				}
			}
		}
	}

	public static boolean isStreamUrl(final String url)
	{
		return ((url.startsWith("http:") || url.startsWith("udp:")) && !url.contains("youtu"));
	}
	
	public void reset()
	{
		id = 0;
		name = "";
		url = "";
		logo = "";
		epgId = "";
		// -1, not 0, is the unset playlist id here.
		playlistId = -1;
		group = "";
		duration = 0;
		timeShift = 0;
        sortOrder = 0;
	}
	
	public void parseInfoLine(String infoLine)
	{
		int index;
		int mode = 1; // mode = 0 - search Value, mode = 1 - search Key.
		
		// The name is everything after the last comma, so commas earlier in the line stay in the
		// attribute part. With no comma, the name stays empty.
		index = infoLine.lastIndexOf(',');
		if (index > -1) 
		{
			name = infoLine.substring(index + 1).trim();
			infoLine = infoLine.substring(0, index);
		}

		StringBuffer sbKey = new StringBuffer();
		StringBuffer sbValue = new StringBuffer();
		
		// Works as a small state machine. Characters build the key until '=', then build the
		// value. A space flushes the pair through applyAttribute and returns to key mode, and
		// quote characters are dropped. Example: tvg-shift="+2" group-title="News" yields
		// timeShift 2 and group "News".
		for(index=0; index < infoLine.length(); index++)
		{
			char ch = infoLine.charAt(index);
			switch(ch)
			{
			    case '=':
				{
					mode = 0;
					break;
				}
			    case ' ':
				{
					applyAttribute(sbKey.toString().trim(), sbValue.toString().trim());
					sbKey.setLength(0);
					sbValue.setLength(0);
					mode = 1;
					break;
				}
			    case '\"':
			    case '\'':
			    	break;
			    default:
				{
					if (mode == 1)
						sbKey.append(ch);
					else
						sbValue.append(ch);
					break;
				}
			}
			// Runs after every character, so the last pair is applied even with no trailing space.
			// An attribute is re-applied as its value grows, and the final call leaves the
			// complete value.
			applyAttribute(sbKey.toString().trim(), sbValue.toString().trim());
		}
	}

    public void loadEpgId()
    {
        // Reads name, so this must run after parseInfoLine has set it.
        epgId = LazyIPTVApplication.getInstance().getChannelInfo().findChannelId(name);
    }

    public boolean isValid()
    {
    	return !(name.equals("") || url.equals("")); 
    }

    public boolean isPlayable()
    {
    	return !(name.equals("") || url.equals(""));
    }

    public boolean isDirectStream()
    {
		return isStreamUrl(url);
    }
}
