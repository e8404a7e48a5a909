package ai.branenor.plugins.stt;

import i4.p_2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Callback whose kind picks its behavior: 0 forwards an audio segment, 1 updates stored
 * preferences.
 */
public final class SttCallback implements h4.l_2 {
    public final int kind;
    public final Object source;
    public final String name;
    public final Object extra;
    public final Object config;

    public SttCallback(j3.j_2 owner, String name, String extra, s0.d_2 setKey) {
        this.kind = 1;
        this.source = owner;
        this.name = name;
        this.extra = extra;
        this.config = setKey;
    }

    public SttCallback(String name, NativeVadService service, VoiceRouteState state, p_2 callback) {
        this.kind = 0;
        this.name = name;
        this.source = service;
        this.extra = state;
        this.config = callback;
    }

    @Override
    public final Object g(Object object) {
        // Kind 0 expects a short[] segment; every other kind treats the argument as preferences.
        switch(this.kind) {
            case 0: {
                return NativeVadService.emitSegment$lambda$6$lambda$5(this.name, ((NativeVadService)this.source), ((VoiceRouteState)this.extra), ((p_2)this.config), ((short[])object));
            }
            default: {
                j3.j_2 owner = (j3.j_2)this.source;
                String name = this.name;
                String extra = (String)this.extra;
                s0.d_2 setKey = (s0.d_2)this.config;
                s0.b_2 prefs = (s0.b_2)object;
                Long zero = 0L;
                // The same name as the last recorded one: its entry is moved into the set only
                // when its stored value differs from extra.
                if(((String)y4.b_2.n(prefs, j3.j_2.d, "")).equals(name)) {
                    s0.d_2 existing = owner.c(prefs, name);
                    if((existing != null) && !existing.a.equals(extra)) {
                        // All changes to the owner's stored sets are made under the owner's lock.
                        synchronized(owner) {
                            owner.d(prefs, name);
                            HashSet set = new HashSet<>((Collection)y4.b_2.n(prefs, setKey, new HashSet<>()));
                            set.add(name);
                            prefs.e(setKey, set);
                        }
                    }
                }
                else {
                    s0.d_2 countKey = j3.j_2.c;
                    long count = (Long)y4.b_2.n(prefs, countKey, zero);
                    // Recording one more name would make 30 entries, so one is evicted first. With
                    // a count of 29, eviction leaves 28 and the stored count ends at 29.
                    if(count + 1L == 30L) {
                        synchronized(owner) {
                            // The count is read again under the lock, since it may have changed
                            // after the first read.
                            long storedCount = (Long)y4.b_2.n(prefs, countKey, zero);
                            // Find the smallest stored entry over all set values and drop it.
                            String oldestKeyName = "";
                            Set oldestSet = new HashSet<>();
                            String oldest = null;
                            for(Map.Entry entry : (Set<Map.Entry>)prefs.a().entrySet()) {
                                if(entry.getValue() instanceof Set) {
                                    Set value = (Set)entry.getValue();
                                    for(String item : (Set<String>)value) {
                                        // Items are compared as strings; the lexically smallest is
                                        // kept, and ties keep the first one found.
                                        if(oldest != null && oldest.compareTo(item) <= 0) {
                                            continue;
                                        }
                                        oldestKeyName = ((s0.d_2)entry.getKey()).a;
                                        oldest = item;
                                        oldestSet = value;
                                    }
                                }
                            }
                            HashSet remaining = new HashSet<>(oldestSet);
                            remaining.remove(oldest);
                            prefs.e(l2.a_2.y(oldestKeyName), remaining);
                            s0.d_2 storedCountKey = j3.j_2.c;
                            count = storedCount - 1L;
                            prefs.d(storedCountKey, count);
                        }
                    }
                    HashSet set = new HashSet<>((Collection)y4.b_2.n(prefs, setKey, new HashSet<>()));
                    set.add(name);
                    prefs.e(setKey, set);
                    // The count and last name are written after the set, so a later call compares
                    // against this name.
                    prefs.d(j3.j_2.c, count + 1L);
                    prefs.d(j3.j_2.d, name);
                }
                return null;
            }
        }
    }
}
