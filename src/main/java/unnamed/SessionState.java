/*
 * Holds four ordered collections of sync settings (flag states, service states, value limits and
 * value links) and keeps them in step through upsert, merge, halving and binary serialization.
 * Links are also indexed in linkIndex so lookups by key avoid a scan; every method that adds or
 * removes a link updates both structures. writeTo and readFrom share one layout: a version byte,
 * then for each collection in fixed order a short count followed by each item's own encoding.
 * split halves every collection into a new instance, and merge folds one instance into another by
 * key.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SessionState {
    private LogCanvas log;
    /**
     * Written first by writeTo; readFrom accepts only 0.
     */
    private byte version = 0;
    /**
     * Not serialized, merged or split; both public constructors set it to Integer 0.
     */
    public Object extra;
    /**
     * No setter here; filled directly from outside, by merge or by readFrom.
     */
    public ObjectList flagItems;
    private ObjectList states;
    private ObjectList entries;
    private ObjectList links;
    /**
     * Maps each SettingValue in links to itself, so a key equal to a stored link finds that
     * instance for in-place updates.
     */
    private SimpleMap linkIndex;
    public boolean enabled = false;

    public SessionState() {
        this(false, new Integer(0));
        
    }

    public SessionState(boolean enabled) {
        this(enabled, new Integer(0));
    }
    
	private SessionState(boolean enabled, Object extra) {
		this.log = LogCanvas.getInstance();
	    this.enabled = enabled;
	    this.extra = extra;
	    this.flagItems = new ObjectList();
	    this.states = new ObjectList();
	    this.entries = new ObjectList();
	    this.links = new ObjectList();
	    this.linkIndex = new SimpleMap();
	}
	
    public final int getStateCount() {
        return this.states.size();
    }

    /**
     * The argument is used as a list position, in insertion order, not matched against the stored
     * state codes.
     */
    public final ServiceState getState(short stateCode) {
        return (ServiceState)this.states.get(stateCode);
    }

    /**
     * Upsert by code: an existing entry with the same stateCode takes the new flags, otherwise the
     * new item is appended. The scan runs from the end and stops at the first match.
     */
    public final void setState(short stateCode, byte stateFlags) {
        ServiceState stateItem = new ServiceState(stateCode, stateFlags);

        boolean foundMatch = false;
        for(int i = this.states.size(); i-- > 0 && !foundMatch;) {
            ServiceState existingState;
        	if((existingState = (ServiceState)this.states.get(i)).stateCode == stateItem.stateCode) {
                existingState.stateFlags = stateItem.stateFlags;
                foundMatch = true;
            }
        }

        if(!foundMatch)
            this.states.add(stateItem);
    }

    public final int getEntryCount() {
        return this.entries.size();
    }

    public final SettingLimits getEntry(short index) {
        return (SettingLimits)this.entries.get(index);
    }

    /**
     * Upsert keyed by SettingLimits.equals on the freshly built item; a match keeps its identity
     * and takes the new min and max.
     */
    public final void setEntry(SyncSetting setting, Object minValue, Object maxValue) {
    	SettingLimits entryItem = new SettingLimits(
    			setting.content,
    			setting.context,
    			setting.property,
    			minValue,
    			maxValue
    		);

        boolean foundMatch = false;
        for(int i = this.entries.size(); i-- > 0 && !foundMatch;) {
        	SettingLimits existingEntry;
            if((existingEntry = (SettingLimits)this.entries.get(i)).equals(entryItem)) {
                existingEntry.minValue = entryItem.minValue;
                existingEntry.maxValue = entryItem.maxValue;
                foundMatch = true;
            }
        }

        if(!foundMatch)
            this.entries.add(entryItem);
    }

    public final int getLinkCount() {
        return this.links.size();
    }

    public final SettingValue getLinkItem(short index) {
        return (SettingValue)this.links.get(index);
    }

    /**
     * Looks up linkIndex with the setting itself as key, so a hit depends on how the setting
     * compares with the stored SettingValue keys.
     */
    public final SettingValue getLink(SyncSetting setting) {
        return (SettingValue)this.linkIndex.get(setting);
    }

    /**
     * An existing link found through linkIndex is updated in place, so its position in links and
     * its map key stay the same; otherwise the new item goes into both structures.
     */
    public final void putLink(SyncSetting setting, Object value, short subtype) {
    	SettingValue linkItem = new SettingValue(
    			setting.content,
    			setting.context,
    			setting.property,
    			value,
    			subtype
    		);

    	SettingValue existingLink;
        if((existingLink = (SettingValue)this.linkIndex.get(linkItem)) != null) {
            existingLink.value = linkItem.value;
            existingLink.subtype = linkItem.subtype;
        } else {
            this.links.add(linkItem);
            this.linkIndex.put(linkItem, linkItem);
        }
    }

    /**
     * Folds source into this instance collection by collection: matching items take source's
     * values, missing ones are appended as copies. source is read from the end, so new items
     * arrive reversed; source states A then B, both new here, are appended as B then A.
     */
    public final void merge(SessionState source) {
        // Flag items are matched by stateCode, the same rule setState uses for states.
        for(int i = source.flagItems.size(); i-- > 0;) {
            ServiceState sourceItem = (ServiceState)source.flagItems.get(i);

            boolean foundMatch = false;
            for(int j = this.flagItems.size(); j-- > 0 && !foundMatch;) {
            	ServiceState existingState;
                if((existingState = (ServiceState)this.flagItems.get(j)).stateCode == sourceItem.stateCode) {
                    existingState.stateFlags = sourceItem.stateFlags;
                    foundMatch = true;
                }
            }

            if(!foundMatch)
                this.flagItems.add(new ServiceState(sourceItem.stateCode, sourceItem.stateFlags));
        }

        for(int i = source.states.size(); i-- > 0;) {
            ServiceState sourceItem = (ServiceState)source.states.get(i);

            boolean foundMatch = false;
            for(int j = this.states.size(); j-- > 0 && !foundMatch;) {
            	ServiceState existingState;
                if((existingState = (ServiceState)this.states.get(j)).stateCode == sourceItem.stateCode) {
                    existingState.stateFlags = sourceItem.stateFlags;
                    foundMatch = true;
                }
            }

            if(!foundMatch)
                this.states.add(new ServiceState(sourceItem.stateCode, sourceItem.stateFlags));
        }

        // Limits are matched with equals, as in setEntry, and only min and max are copied onto a
        // match.
        for(int i = source.entries.size(); i-- > 0;) {
            SettingLimits sourceItem = (SettingLimits)source.entries.get(i);

            boolean foundMatch = false;
            for(int j = this.entries.size(); j-- > 0 && !foundMatch;) {
            	SettingLimits existingEntry;
                if((existingEntry = (SettingLimits)this.entries.get(j)).equals(sourceItem)) {
                    existingEntry.minValue = sourceItem.minValue;
                    existingEntry.maxValue = sourceItem.maxValue;
                    foundMatch = true;
                }
            }

            if(!foundMatch)
                this.entries.add(
                		new SettingLimits(
    		    			sourceItem.content,
    		    			sourceItem.context,
    		    			sourceItem.property,
    		    			sourceItem.minValue,
    		    			sourceItem.maxValue
    		    		)
                	);
        }

        for(int i = source.links.size(); i-- > 0;) {
            SettingValue sourceItem = (SettingValue)source.links.get(i);

            SettingValue existingLink;
            // Links are matched through linkIndex as in putLink, so each copy is added to both
            // links and the index.
            if((existingLink = (SettingValue)this.linkIndex.get(sourceItem)) != null) {
                existingLink.value = sourceItem.value;
                existingLink.subtype = sourceItem.subtype;
            } else {
            	SettingValue settingItem = new SettingValue(
    	    			sourceItem.content,
    	    			sourceItem.context,
    	    			sourceItem.property,
    	    			sourceItem.value,
    	    			sourceItem.subtype
    	    		);

                this.links.add(settingItem);
                this.linkIndex.put(settingItem, settingItem);
            }
        }

    }

    /**
     * Keeps the lower half of each collection here and moves the upper half, as the same objects
     * rather than copies, into a new instance. mid is size/2 rounded down: with 5 states this
     * keeps indices 0 and 1 and the new instance gets 2, 3 and 4; a single item moves out and
     * leaves this collection empty. The new instance has default enabled, extra and version.
     */
    public final SessionState split() {
        SessionState sourcePart = new SessionState();
        int mid;

        // mid is recomputed for each collection because their sizes differ.
        for(int i = mid = this.flagItems.size() / 2; i < this.flagItems.size(); i++)
            sourcePart.flagItems.add(this.flagItems.get(i));
        // Removing from the end keeps the earlier indices from shifting.
        while(this.flagItems.size() > mid)
            this.flagItems.removeAt(this.flagItems.size() - 1);

        for(int i = mid = this.states.size() / 2; i < this.states.size(); i++)
            sourcePart.states.add(this.states.get(i));
        while(this.states.size() > mid)
            this.states.removeAt(this.states.size() - 1);

        for(int i = mid = this.entries.size() / 2; i < this.entries.size(); i++)
            sourcePart.entries.add(this.entries.get(i));
        while(this.entries.size() > mid)
            this.entries.removeAt(this.entries.size() - 1);

        // Moved links carry their linkIndex entries too, so each index keeps matching its own
        // list.
        for(int i = mid = this.links.size() / 2; i < this.links.size(); i++) {
            sourcePart.links.add(this.links.get(i));
            sourcePart.linkIndex.put(this.links.get(i), this.links.get(i));
        }
        while(this.links.size() > mid) {
        	SettingValue linkItem = (SettingValue)this.links.removeAt(this.links.size() - 1);
            this.linkIndex.remove(linkItem);
        }

        return sourcePart;
    }

    /**
     * Returns zeroValue on success, the first non-plain result from an item writer, or
     * category2Sub3 when an IOException occurs.
     */
    public final TagConstant writeTo(OutputStream outputStream) {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
        TagConstant resultCode = TagConstant.zeroValue;

        try {
        	dataOutputStream.writeByte(this.version);

            // Counts are narrowed to short, so each collection must hold at most 32767 items for
            // the count to match the items that follow.
            short flagCount = (short)this.flagItems.size();
            // Once an item writer fails, the remaining counts and items are skipped, leaving the
            // stream short.
            if(TagConstant.isPlain(resultCode))
                dataOutputStream.writeShort(flagCount);
            // The update clause stores each item's result before the condition is tested again, so
            // writing stops right after the first failure. Items write to the underlying stream;
            // DataOutputStream does not buffer, so the bytes stay in order.
            for(int i = 0;
                i < flagCount && TagConstant.isPlain(resultCode);
                resultCode = ((ServiceState)this.flagItems.get(i)).writeTo(outputStream), i++
                ) {
                ;
            }

            short stateCount = (short)this.states.size();
            if(TagConstant.isPlain(resultCode))
            	dataOutputStream.writeShort(stateCount);
            for(int i = 0;
                i < stateCount && TagConstant.isPlain(resultCode);
                resultCode = ((ServiceState)this.states.get(i)).writeTo(outputStream), i++
                ) {
                ;
            }

            short entryCount = (short)this.entries.size();
            if(TagConstant.isPlain(resultCode))
            	dataOutputStream.writeShort(entryCount);
            for(int i = 0;
                i < entryCount && TagConstant.isPlain(resultCode);
                resultCode = ((SettingLimits)this.entries.get(i)).writeTo(outputStream), i++
                ) {
                ;
            }

            short linkCount = (short)this.links.size();
            if(TagConstant.isPlain(resultCode))
            	dataOutputStream.writeShort(linkCount);
            for(int i = 0;
                i < linkCount && TagConstant.isPlain(resultCode);
                resultCode = ((SettingValue)this.links.get(i)).writeTo(outputStream), i++
                ) {
                ;
            }

        } catch(IOException ioError) {
            this.log.infoWithCause("error serializing Z7AccountServiceMessage", ioError);
            resultCode = TagConstant.category2Sub3;
        }

        return resultCode;
    }

    /**
     * Replaces all contents; after a failure the collections keep whatever was read before it.
     */
    public final TagConstant readFrom(InputStream inputStream) {
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        TagConstant resultCode = TagConstant.zeroValue;

        this.flagItems.clear();
        this.states.clear();
        this.entries.clear();
        this.links.clear();
        // A new empty map drops every old link key, so the index matches the cleared links list.
        this.linkIndex = new SimpleMap();

        try {
            // The version is stored even when unsupported, and a later writeTo writes it back.
            this.version = dataInputStream.readByte();

            switch(this.version) {
            case 0:
                // A negative count reads no items. Item readers use the underlying stream;
                // DataInputStream does not read ahead, so counts and items interleave correctly.
                short flagCount = dataInputStream.readShort();
                for(int i = 0; i < flagCount && TagConstant.isPlain(resultCode); i++) {
                	ServiceState stateItem;
                    // An item is kept only when its read returns a plain result. The first failure
                    // ends this loop; the later counts are still read, but their loops add
                    // nothing.
                    if(TagConstant.isPlain(resultCode = (stateItem = new ServiceState()).readFrom(inputStream)))
                        this.flagItems.add(stateItem);
                }

                short stateCount = dataInputStream.readShort();
                for(int i = 0; i < stateCount && TagConstant.isPlain(resultCode); i++) {
                	ServiceState stateItem;
                    if(TagConstant.isPlain(resultCode = (stateItem = new ServiceState()).readFrom(inputStream)))
                        this.states.add(stateItem);
                }

                short entryCount = dataInputStream.readShort();
                for(int i = 0; i < entryCount && TagConstant.isPlain(resultCode); i++) {
                	SettingLimits entryItem;
                    if(TagConstant.isPlain(resultCode = (entryItem = new SettingLimits()).readFrom(inputStream)))
                        this.entries.add(entryItem);
                }

                short linkCount = dataInputStream.readShort();
                for(int i = 0; i < linkCount && TagConstant.isPlain(resultCode); i++) {
                	SettingValue linkItem;
                    if(TagConstant.isPlain(resultCode = (linkItem = new SettingValue()).readFrom(inputStream))) {
                        this.links.add(linkItem);
                        this.linkIndex.put(linkItem, linkItem);
                    }
                }

                break;
            default:
                resultCode = TagConstant.category2Sub4;
                break;
            }

        } catch(IOException ioError) {
            this.log.infoWithCause("error deserializing Z7AccountServiceMessage", ioError);
            // Read errors, including a stream that ends early, give category2Sub4, the same code
            // as an unknown version.
            resultCode = TagConstant.category2Sub4;
        }

        return resultCode;
    }
}
