/*
 * One-argument callback with two behaviours fixed by the constructor: it forwards an audio segment
 * to NativeVadService, or it updates heartbeat records in MutablePrefs. The prefs path keeps a set
 * of names under setKey, a running count under COUNT_KEY and the last recorded name under
 * LAST_VALUE_KEY. Once the count would reach 30, it drops the smallest stored string first.
 */
package ai.branenor.plugins.stt;

import heartbeat.HeartbeatStorage;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import prefs.MutablePrefs;
import prefs.PrefKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SttCallback implements Function1 {
    /**
     * 1 for the heartbeat constructor and 0 for the segment constructor; invoke() treats every
     * non-zero value as the heartbeat path.
     */
    public final int kind;
    public final Object source;
    public final String name;
    public final Object extra;
    public final Object config;

    /**
     * source, extra and config hold different types per kind, and invoke() casts them back
     * according to kind.
     */
    public SttCallback(HeartbeatStorage owner, String name, String extra, PrefKey setKey) {
        this.kind = 1;
        this.source = owner;
        this.name = name;
        this.extra = extra;
        this.config = setKey;
    }

    public SttCallback(String name, NativeVadService service, VoiceRouteState state, Ref.ObjectRef snapshot) {
        this.kind = 0;
        this.name = name;
        this.source = service;
        this.extra = state;
        this.config = snapshot;
    }

    @Override
    public final Object invoke(Object object) {
        switch(this.kind) {
            case 0: {
                // The argument must be a short[] audio buffer, otherwise the cast throws
                // ClassCastException.
                return NativeVadService.emitSegment(this.name, ((NativeVadService)this.source), ((VoiceRouteState)this.extra), ((Ref.ObjectRef)this.config), ((short[])object));
            }
            default: {
                HeartbeatStorage owner = (HeartbeatStorage)this.source;
                String name = this.name;
                String extra = (String)this.extra;
                PrefKey setKey = (PrefKey)this.config;
                MutablePrefs prefs = (MutablePrefs)object;
                Long zero = 0L;
                // A missing last value reads as the empty string, so only an earlier call with
                // this same name takes this branch.
                if(((String)prefs.get(HeartbeatStorage.LAST_VALUE_KEY, "")).equals(name)) {
                    PrefKey existing = owner.keyFor(prefs, name);
                    // The key is removed only when the stored key name differs from extra. Name is
                    // then re-added to the setKey set, so the entry moves under setKey.
                    if((existing != null) && !existing.name.equals(extra)) {
                        synchronized(owner) {
                            owner.removeKey(prefs, name);
                            // A new set is built and stored, so the set returned by prefs is not
                            // changed in place.
                            HashSet set = new HashSet<>((Collection)prefs.get(setKey, new HashSet<>()));
                            set.add(name);
                            prefs.set(setKey, set);
                        }
                    }
                }
                else {
                    PrefKey countKey = HeartbeatStorage.COUNT_KEY;
                    long count = (Long)prefs.get(countKey, zero);
                    if(count + 1L == 30L) {
                        synchronized(owner) {
                            // The count is read again inside the lock before it is decremented.
                            long storedCount = (Long)prefs.get(countKey, zero);
                            // Find the smallest stored entry over all set values and drop it.
                            String oldestKeyName = "";
                            Set oldestSet = new HashSet<>();
                            String oldest = null;
                            for(Map.Entry entry : (Set<Map.Entry>)prefs.asMap().entrySet()) {
                                if(entry.getValue() instanceof Set) {
                                    Set value = (Set)entry.getValue();
                                    for(String item : (Set<String>)value) {
                                        // Strict ordering keeps the first minimum found, so on
                                        // equal strings the earlier set wins.
                                        if(oldest != null && oldest.compareTo(item) <= 0) {
                                            continue;
                                        }
                                        oldestKeyName = ((PrefKey)entry.getKey()).name;
                                        oldest = item;
                                        oldestSet = value;
                                    }
                                }
                            }
                            HashSet remaining = new HashSet<>(oldestSet);
                            remaining.remove(oldest);
                            prefs.set(new PrefKey(oldestKeyName), remaining);
                            count = storedCount - 1L;
                            prefs.set(countKey, count);
                        }
                    }
                    HashSet set = new HashSet<>((Collection)prefs.get(setKey, new HashSet<>()));
                    set.add(name);
                    prefs.set(setKey, set);
                    prefs.set(HeartbeatStorage.COUNT_KEY, count + 1L);
                    prefs.set(HeartbeatStorage.LAST_VALUE_KEY, name);
                }
                // Both paths work by side effect; the heartbeat path returns null.
                return null;
            }
        }
    }
}
