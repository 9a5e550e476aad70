/*
 * Identifies a channel subscription by a ChannelDefinition plus an optional subchannel, page or
 * id, and Bayeux client id. Every constructor delegates to the five-argument one, which rejects a
 * null definition and a page given together with an id, then derives fullChannelId. The definition
 * is the only mutable component, and its setter re-derives fullChannelId, which equals and
 * hashCode ignore in favour of the five components.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.Constants;
import com.dorvolio.live.client.SubscriptionId;

import java.util.Formatter;

/**
 * Unique subscription id
 */
public class SubscriptionIdImpl implements SubscriptionId, Constants {

	public SubscriptionIdImpl(ChannelDefinition channelDefinition) throws NullPointerException {
		this(channelDefinition, null);
	}

	public SubscriptionIdImpl(ChannelDefinition channelDefinition, String subchannelId) throws NullPointerException {
		this(channelDefinition, subchannelId, (Integer) null);
	}

	public SubscriptionIdImpl(ChannelDefinition channelDefinition, String subchannelId, Integer page) throws NullPointerException {
		this(channelDefinition, subchannelId, page, null, null);
	}

	public SubscriptionIdImpl(ChannelDefinition channelDefinition, String subchannelId, Long id) throws NullPointerException {
		// A Long id becomes its decimal string, so id 42 and "42" build equal instances; a null
		// Long stays null.
		this(channelDefinition, subchannelId, id != null ? id.toString() : null);
	}

	public SubscriptionIdImpl(ChannelDefinition channelDefinition, String subchannelId, String id) throws NullPointerException {
		this(channelDefinition, subchannelId, null, id, null);
	}

	public SubscriptionIdImpl(ChannelDefinition channelDefinition, String subchannelId, Integer page, String id, String bayeuxClientId)
	        throws NullPointerException, IllegalArgumentException {
		if (channelDefinition == null) {
			throw new NullPointerException("Channel Definition must not be null");
		}
		// Page and id occupy the same position in the derived channel path, so page 2 with id "7"
		// throws IllegalArgumentException.
		if (page != null && id != null) {
			throw new IllegalArgumentException("At least one of page and id must be null");
		}
		this.channelDefinition = channelDefinition;
		this.subchannelId = subchannelId;
		this.page = page;
		this.id = id;
		this.bayeuxClientId = bayeuxClientId;
		updateFullChannelId();
	}

	private ChannelDefinition channelDefinition;
	private final String subchannelId;
	private final Integer page;
	private final String id;
	private final String bayeuxClientId;
	private String fullChannelId;

	public ChannelDefinition getChannelDefinition() {
		return channelDefinition;
	}

	/**
	 * hashCode depends on the channel definition, so change it only while the instance is not
	 * stored as a key in a hash-based collection.
	 */
	public void setChannelDefinition(ChannelDefinition channelDefinition) {
		if (channelDefinition == null) {
			throw new NullPointerException("Channel Definition must not be null");
		}
		this.channelDefinition = channelDefinition;
		updateFullChannelId();
	}

	public String getSubchannelId() {
		return subchannelId;
	}

	public Integer getPage() {
		return page;
	}

	public String getId() {
		return id;
	}

	public String getBayeuxClientId() {
		return bayeuxClientId;
	}

	public String getFullChannelId() {
		return fullChannelId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SubscriptionIdImpl that = (SubscriptionIdImpl) o;

		if (bayeuxClientId != null ? !bayeuxClientId.equals(that.bayeuxClientId) : that.bayeuxClientId != null)
			return false;
		// Definitions are compared by identity, not by equals.
		if (channelDefinition != that.channelDefinition) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (page != null ? !page.equals(that.page) : that.page != null) return false;
		if (subchannelId != null ? !subchannelId.equals(that.subchannelId) : that.subchannelId != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = channelDefinition.hashCode();
		result = 31 * result + (subchannelId != null ? subchannelId.hashCode() : 0);
		result = 31 * result + (page != null ? page.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (bayeuxClientId != null ? bayeuxClientId.hashCode() : 0);
		return result;
	}

	public String toDebugString() {
		// Formatter prints "null" for a null page and an unquoted null id, while subchannelId is
		// always wrapped in quotes, even when null.
		return new Formatter().format("%s{channelDefinition=%s, subchannelId=\"%s\", page=%d, id=%s, bayeuxClientId=%s}",
		        getClass().getSimpleName(), channelDefinition, subchannelId, page, id != null ? "\"" + id + "\"" : null, bayeuxClientId)
		        .toString();
	}

	private void updateFullChannelId() {
		// Concatenates the definition's channel id, the subchannel, then "/~" plus the page or "/"
		// plus the id; e.g. channel id "C", subchannel "S", page 3 gives "CS/~3", and id "7"
		// instead gives "CS/7". The Bayeux client id never enters the path.
		fullChannelId = channelDefinition.getChannelId() + (subchannelId != null ? subchannelId : "") + (page != null ? "/~" + page : "")
		        + (id != null ? "/" + id : "");
	}
}
