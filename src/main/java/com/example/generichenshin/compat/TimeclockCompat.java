/*
 * Bridges to the optional Timeclock time-control mod through reflection, without compiling against
 * it. ensureInit resolves the mod's data class, ten method handles, two enum constants and two
 * network payload classes once, and every public method reaches it through isLoaded or diagnose,
 * so the lookups happen on first use. The start methods fetch the level's data object via getData,
 * change it through the cached handles, then call sync on it. Failures become neutral results such
 * as false or 1.0, and some of them also log a warning. The payload helpers only act on a server
 * level and broadcast to every player in that dimension.
 */
package com.example.generichenshin.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional compat with the Timeclock mod (io.github.suel_ki.timeclock).
 *
 * Soft-dependency rules:
 *  - All Timeclock classes are loaded reflectively; they are never referenced directly.
 *  - The bootstrapper ({@link #ensureInit()}) caches every needed {@link MethodHandle} the
 *    first time it is called; subsequent calls are no-ops.
 *  - If timeclock classes can't be resolved (mod absent or an incompatible version), init logs
 *    a single warning and the public methods fall back to their neutral results.
 *
 * Public API:
 *  - {@link #startBulletTime} : BULLET ability + virtual tickrate
 *  - {@link #startTimeStop}   : PAUSE ability
 *  - {@link #sendDesaturateShaderStart} / {@link #sendDesaturateShaderEnd} : shader payloads
 */
public final class TimeclockCompat {

    /**
     * The single logger for this class; it records the init outcome and warnings when a reflective
     * call throws.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("GenericHenshin/Timeclock");

    // ---- state ----
    private static volatile boolean initialized = false;
    /**
     * Becomes true only after the data class, all ten handles and both enum constants resolve; the
     * payload lookups can fail without clearing it.
     */
    private static volatile boolean initOk = false;
    /**
     * Holds "ExceptionClass: message" from a failed init for diagnose, and stays empty when init
     * succeeded.
     */
    private static String initError = "";

    // ---- handles (cached once) ----
    private static MethodHandle getHandle;                  // TimeData.get(Level) -> Optional<TimeData>
    private static MethodHandle setManipulatorHandle;       // setTimeManipulator(LivingEntity)
    private static MethodHandle addAbilityTickHandle;       // addAbilityTick(int, AbilityType)
    private static MethodHandle setVirtualTickrateHandle;   // setVirtualTickrate(float)
    private static MethodHandle syncHandle;                 // sync(Level)
    private static MethodHandle getTimeScaleHandle;         // getTimeScale() -> float
    private static MethodHandle pauseTimeHandle;            // pauseTime(boolean)
    private static MethodHandle isTimePausedHandle;         // isTimePaused() -> boolean
    private static MethodHandle addToWhitelistHandle;       // addToWhitelist(Entity)
    private static MethodHandle removeFromWhitelistHandle;  // removeFromWhitelist(Entity)

    // ---- enum constants ----
    private static Object bulletAbilityType;
    /**
     * Constants of the mod's AbilityType, resolved by name and passed as the second argument to
     * addAbilityTick.
     */
    private static Object pauseAbilityType;

    // ---- shader payload classes ----
    private static Class<?> shaderPayloadClass;     // ShaderSetupS2CPayload
    private static Class<?> soundPayloadClass;      // SoundManagerS2CPayload
    /**
     * Looked up during init, and looked up again in sendShaderPayload if still null.
     */
    private static Constructor<?> shaderSetupCtor;
    private static Constructor<?> soundPayloadCtor;
    /**
     * Static ID fields; a non-null shaderPayloadIdField is what gates sendShaderPayload, and both
     * are reported by diagnose.
     */
    private static Field shaderPayloadIdField;
    private static Field soundPayloadIdField;

    private TimeclockCompat() {}

    public static boolean isLoaded() {
        return ensureInit() && initOk;
    }

    /**
     * Lazy one-shot init. Returns true if Timeclock API was resolved. Safe to call from any
     * thread; no-op after the first call.
     */
    @SuppressWarnings("unchecked")
    public static synchronized boolean ensureInit() {
        // The method is synchronized, so concurrent first callers run the lookups once and the
        // rest read the stored result.
        if (initialized) {
            return initOk;
        }
        // Set before the lookups run, so a failed init is not retried and later calls return the
        // stored false.
        initialized = true;

        try {
            // Throws ClassNotFoundException when the mod is absent, which the outer catch turns
            // into the logged warning.
            Class<?> timeDataClass = Class.forName(
                    "io.github.suel_ki.timeclock.core.data.TimeData");
            // publicLookup can only unreflect public members, matching getMethod, which also finds
            // only public methods.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();

            // getMethod needs exact parameter types, so any signature change throws
            // NoSuchMethodException and fails the whole init.
            getHandle = lookup.unreflect(timeDataClass.getMethod("get", Level.class));
            setManipulatorHandle = lookup.unreflect(
                    timeDataClass.getMethod("setTimeManipulator", LivingEntity.class));
            // AbilityType is resolved here for the parameter type and again below to read its
            // constants.
            addAbilityTickHandle = lookup.unreflect(
                    timeDataClass.getMethod("addAbilityTick", int.class, Class.forName(
                            "io.github.suel_ki.timeclock.core.data.TimeData$AbilityType")));
            setVirtualTickrateHandle = lookup.unreflect(
                    timeDataClass.getMethod("setVirtualTickrate", float.class));
            syncHandle = lookup.unreflect(timeDataClass.getMethod("sync", Level.class));
            getTimeScaleHandle = lookup.unreflect(timeDataClass.getMethod("getTimeScale"));
            pauseTimeHandle = lookup.unreflect(
                    timeDataClass.getMethod("pauseTime", boolean.class));
            isTimePausedHandle = lookup.unreflect(timeDataClass.getMethod("isTimePaused"));
            addToWhitelistHandle = lookup.unreflect(
                    timeDataClass.getMethod("addToWhitelist", Entity.class));
            removeFromWhitelistHandle = lookup.unreflect(
                    timeDataClass.getMethod("removeFromWhitelist", Entity.class));

            Class<?> abilityTypeClass = Class.forName(
                    "io.github.suel_ki.timeclock.core.data.TimeData$AbilityType");
            // Enum.valueOf throws IllegalArgumentException if the constant name is absent, which
            // also fails init.
            bulletAbilityType = Enum.valueOf(
                    abilityTypeClass.asSubclass(Enum.class), "BULLET");
            pauseAbilityType = Enum.valueOf(
                    abilityTypeClass.asSubclass(Enum.class), "PAUSE");

            // Each payload lookup has its own try block, so a missing payload class only disables
            // that payload and leaves the core time API working.
            try {
                shaderPayloadClass = Class.forName(
                        "io.github.suel_ki.timeclock.core.networking.payloads.ShaderSetupS2CPayload");
                // Public constructor: (String shaderPath)
                shaderSetupCtor = shaderPayloadClass.getConstructor(String.class);
                shaderPayloadIdField = shaderPayloadClass.getField("ID");
            } catch (Throwable ignore) {
                // Only the class and ID field are cleared; later checks read the ID field.
                shaderPayloadClass = null;
                shaderPayloadIdField = null;
            }
            try {
                soundPayloadClass = Class.forName(
                        "io.github.suel_ki.timeclock.core.networking.payloads.SoundManagerS2CPayload");
                soundPayloadCtor = soundPayloadClass.getConstructor(boolean.class);
                soundPayloadIdField = soundPayloadClass.getField("ID");
            } catch (Throwable ignore) {
                soundPayloadClass = null;
                soundPayloadIdField = null;
            }

            initOk = true;
            LOGGER.info("timeclock compat initialized OK");
        } catch (Throwable t) {
            // getMessage may be null, in which case the text ends in "null".
            initError = t.getClass().getSimpleName() + ": " + t.getMessage();
            LOGGER.warn("timeclock compat init failed: {}", initError);
        }
        return initOk;
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private static Object getData(Level level) {
        // getHandle is null before init and after a failed one, so callers get null instead of an
        // exception.
        if (getHandle == null || level == null) {
            return null;
        }
        try {
            // invoke, not invokeExact, adapts the argument and return types; the Optional it
            // returns is unwrapped to the data object, or null when it is empty.
            Object optional = getHandle.invoke(level);
            // Optional<TimeData>
            return optional == null ? null
                    : ((Optional<Object>) optional).orElse(null);
        } catch (Throwable t) {
            // Any failure inside the mod's get is treated as no data for this level.
            return null;
        }
    }

    // ---- public API ----

    /**
     * Starts a timeclock BULLET ability with a virtual tickrate.
     */
    public static boolean startBulletTime(Level level, LivingEntity holder,
                                          int durationTicks, float tickrate) {
        if (!isLoaded() || level == null || holder == null) {
            return false;
        }
        try {
            Object data = getData(level);
            if (data == null) {
                return false;
            }
            // The manipulator, the BULLET ability ticks and the tickrate are all set on the same
            // data object before sync is called on it.
            setManipulatorHandle.invoke(data, holder);
            // durationTicks is boxed and adapted back to int by invoke; no range check happens
            // here, so zero or negative values go straight to the mod.
            addAbilityTickHandle.invoke(data, durationTicks, bulletAbilityType);
            setVirtualTickrateHandle.invoke(data, tickrate);
            syncHandle.invoke(data, level);
            return true;
        } catch (Throwable t) {
            // Handles that already ran before the exception are not undone; only a warning is
            // logged.
            LOGGER.warn("startBulletTime failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Overload that does not whitelist the holder.
     */
    public static boolean startTimeStop(Level level, LivingEntity holder, int durationTicks) {
        // Delegates with excludeHolder false, so the holder is not added to the whitelist.
        return startTimeStop(level, holder, durationTicks, false);
    }

    /**
     * Starts stop-time by triggering a Timeclock PAUSE ability.
     */
    public static boolean startTimeStop(Level level, LivingEntity holder,
                                        int durationTicks, boolean excludeHolder) {
        if (!isLoaded() || level == null || holder == null) {
            return false;
        }
        try {
            Object data = getData(level);
            if (data == null) {
                return false;
            }
            setManipulatorHandle.invoke(data, holder);
            // The holder is whitelisted before the PAUSE ticks are added; a whitelist failure
            // makes the helper return false but does not stop the pause.
            if (excludeHolder) {
                setWhitelisted(data, holder, true);
            }
            addAbilityTickHandle.invoke(data, durationTicks, pauseAbilityType);
            // pauseTime(true) is invoked in addition to the PAUSE ability ticks.
            pauseTimeHandle.invoke(data, true);
            syncHandle.invoke(data, level);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("startTimeStop failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Returns false when the mod is not loaded, an argument is null, or the level has no data.
     */
    public static boolean setWhitelisted(Level level, Entity entity, boolean whitelisted) {
        if (!isLoaded() || level == null || entity == null) {
            return false;
        }
        Object data = getData(level);
        if (data == null) {
            return false;
        }
        return setWhitelisted(data, entity, whitelisted);
    }

    /**
     * Called by startTimeStop with a data object it already fetched, so it skips the load and null
     * checks.
     */
    private static boolean setWhitelisted(Object data, Entity entity, boolean whitelisted) {
        try {
            MethodHandle handle = whitelisted ? addToWhitelistHandle : removeFromWhitelistHandle;
            // The log prints 1 or 0 for whether each of the two handles exists.
            if (handle == null) {
                LOGGER.warn("timeclock whitelist API unavailable (add={}, remove={})",
                        addToWhitelistHandle != null ? 1 : 0,
                        removeFromWhitelistHandle != null ? 1 : 0);
                return false;
            }
            // The mod's return value is ignored; true means only that no exception was thrown.
            handle.invoke(data, entity);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("timeclock whitelist {} failed: {}",
                    whitelisted ? "add" : "remove", t.toString());
            return false;
        }
    }

    /**
     * Reflectively checks whether timeclock PAUSE is currently active.
     */
    public static boolean isTimePaused(Level level) {
        if (!isLoaded() || isTimePausedHandle == null || level == null) {
            return false;
        }
        try {
            Object data = getData(level);
            // Boolean.TRUE.equals yields false for a null or non-Boolean result instead of
            // throwing while unboxing.
            return data != null && Boolean.TRUE.equals(isTimePausedHandle.invoke(data));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * True only when both the add and remove handles resolved.
     */
    public static boolean canManageWhitelist() {
        return isLoaded() && addToWhitelistHandle != null && removeFromWhitelistHandle != null;
    }

    /**
     * Current world time scale as seen by timeclock. Returns 1.0 on mismatch/no data.
     */
    public static float getTimeScale(Level level) {
        // A null level also ends at 1.0, because getData returns null for it.
        if (!isLoaded() || getTimeScaleHandle == null) {
            return 1f;
        }
        try {
            Object data = getData(level);
            if (data == null) {
                return 1f;
            }
            Object result = getTimeScaleHandle.invoke(data);
            // A null or non-Float result throws here, and the catch returns 1.0.
            return (Float) result;
        } catch (Throwable t) {
            return 1f;
        }
    }

    /**
     * Returns a diagnostic string describing which timeclock APIs were resolved.
     */
    public static String diagnose() {
        // Also triggers init; on failure the message has the form "timeclock not detected. (Type:
        // message)", without the parentheses when initError is empty.
        if (!ensureInit()) {
            return "timeclock not detected. " + (initError.isEmpty() ? "" : "(" + initError + ")");
        }
        // The setVirtualTickrate and pauseTime handles are not reported.
        return "timeclock OK."
                + " get=" + (getHandle != null)
                + " manipulator=" + (setManipulatorHandle != null)
                + " abilityTick=" + (addAbilityTickHandle != null)
                + " sync=" + (syncHandle != null)
                + " timeScale=" + (getTimeScaleHandle != null)
                + " isPaused=" + (isTimePausedHandle != null)
                + " whitelist=" + canManageWhitelist()
                + " shader=" + (shaderPayloadIdField != null)
                + " sound=" + (soundPayloadIdField != null);
    }

    // ---- shader payload dispatch ----

    /**
     * Sends the desaturate shader payload to every player in the dimension.
     * Server side only; the payload is constructed reflectively.
     */
    public static boolean sendDesaturateShaderStart(Level level) {
        // enable true builds the shader setup payload with the desaturate post-shader path.
        return sendShaderPayload(level, true);
    }

    /**
     * enable false sends the sound manager payload built with false, not a shader payload.
     */
    public static boolean sendDesaturateShaderEnd(Level level) {
        return sendShaderPayload(level, false);
    }

    private static boolean sendShaderPayload(Level level, boolean enable) {
        // Both directions require the shader ID field, including the end path, which builds the
        // sound payload.
        if (!isLoaded() || shaderPayloadIdField == null) {
            return false;
        }
        // Client-side levels return false; the pattern binding supplies the ServerLevel that the
        // distributor needs.
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        try {
            // Reading the ID field fails early if the payload class is unusable.
            shaderPayloadIdField.get(null);

            Object payload;
            if (enable) {
                // A constructor resolved here is cached in the static field for later calls.
                if (shaderSetupCtor == null) {
                    shaderSetupCtor = shaderPayloadClass.getConstructor(String.class);
                }
                payload = shaderSetupCtor.newInstance("shaders/post/desaturate.json");
            } else {
                if (soundPayloadCtor == null) {
                    soundPayloadCtor = soundPayloadClass.getConstructor(boolean.class);
                }
                // Constructor.newInstance unboxes Boolean.FALSE to the boolean parameter.
                payload = soundPayloadCtor.newInstance(Boolean.FALSE);
            }
            // The cast throws ClassCastException if the mod's class is not a CustomPacketPayload,
            // and the method then returns false.
            PacketDistributor.sendToPlayersInDimension(serverLevel,
                    (CustomPacketPayload) payload);
            return true;
        } catch (Throwable t) {
            // Every failure returns false without logging, unlike the start methods.
            return false;
        }
    }
}
