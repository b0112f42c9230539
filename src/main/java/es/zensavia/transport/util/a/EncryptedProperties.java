/*
 * Stores the keys and values given to its overridden accessors in encrypted form. On a write, each
 * string is turned into bytes with a named charset, passed through an encrypt-mode cipher and
 * Base64-encoded before it reaches the inherited table; reads reverse that path. The key factory,
 * the ciphers, Base64 and the byte conversion are reached through static helpers. Each helper
 * resolves a call site once through a bootstrap method and caches it in a shared slot array, so
 * later calls reuse the same target. Checked crypto failures in the accessors surface as
 * IllegalStateException.
 */
package es.zensavia.transport.util.a;

import java.io.UnsupportedEncodingException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Only the overridden methods translate between plain and encrypted strings; inherited methods
 * such as put, get or load work on the stored encrypted strings directly.
 */
public final class EncryptedProperties extends Properties {

    /**
     * Set to encrypt mode in the constructor and shared by every encrypt call, so encrypt is
     * synchronized to keep calls on this one Cipher from interleaving.
     */
    private Cipher encryptor;
    /**
     * Set to decrypt mode with the same key as the encryptor, so that decrypt undoes encrypt.
     */
    private Cipher decryptor;

    /**
     * DESKeySpec reads the first 8 bytes of key and throws InvalidKeyException if fewer than 8 are
     * available. Both ciphers must be initialised here before any accessor runs, because encrypt
     * and decrypt use them unconditionally.
     */
    public EncryptedProperties(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException {
        SecretKeyFactory skf = keyFactory(dg.k(""));
        // The linked target receives the factory and the DES key spec and yields the SecretKey
        // that both ciphers share.
        SecretKey secretKey = secretKey(skf, new DESKeySpec(key));
        this.encryptor = encryptCipher(dg.k(""));
        this.decryptor = decryptCipher(dg.k(""));
        // Both init calls use the same secretKey and differ only in mode, which is what lets a
        // value written by setProperty be read back by getProperty.
        initEncryptor(encryptor, Cipher.ENCRYPT_MODE, secretKey);
        initDecryptor(decryptor, Cipher.DECRYPT_MODE, secretKey);
    }

    @Override
    public final String getProperty(String key) {
        try {
            // The lookup works only because encrypt turns the same key into the same string each
            // time; setProperty stored the key in that encrypted form.
            String value = super.getProperty(encrypt(key));
            if (value == null) {
                // A missing key returns null without touching the decryptor.
                return null;
            } else {
                return this.decrypt(value);
            }
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
            // Overrides of Properties cannot declare these checked exceptions, so they are wrapped
            // unchecked with the original as cause.
            throw new IllegalStateException(dg.k(""), ex);
        }
    }

    @Override
    public final String getProperty(String key, String defaultValue) {
        try {
            // The default is used only when the encrypted key is absent from this table and from
            // the inherited defaults; a stored value is always decrypted.
            String value = super.getProperty(this.encrypt(key));
            if (value == null) {
                return defaultValue;
            } else {
                return this.decrypt(value);
            }
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
            throw new IllegalStateException(dg.k(""), ex);
        }
    }

    @Override
    public final synchronized Object setProperty(String key, String value) {
        try {
            // Both key and value are encrypted. The return value is the previous stored entry in
            // its encrypted form, not decrypted.
            return super.setProperty(this.encrypt(key), this.encrypt(value));
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
            throw new IllegalStateException(dg.k(""), ex);
        }
    }

    @Override
    public final Set<String> stringPropertyNames() {
        // Builds a fresh set rather than a view, so later changes to the table are not reflected
        // in it.
        HashSet<String> names = new HashSet<>();
        Iterator<String> it = super.stringPropertyNames().iterator();

        while (it.hasNext()) {
            String name = it.next();

            try {
                // The inherited names also include those in the defaults table, and each must
                // decrypt. A single name that fails to decrypt aborts the whole call.
                names.add(this.decrypt(name));
            } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException ex) {
                throw new IllegalStateException(u.g(""), ex);
            }
        }

        return names;
    }

    @Override
    public final synchronized boolean containsKey(Object key) {
        try {
            // The cast means a non-String key throws ClassCastException instead of returning
            // false.
            return super.containsKey(this.encrypt((String) key));
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException ex) {
            throw new IllegalStateException(dg.k(""), ex);
        }
    }

    @Override
    public final synchronized Object remove(Object key) {
        try {
            // Returns the removed value still encrypted, or null if the encrypted key was absent.
            return super.remove(this.encrypt((String) key));
        } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException ex) {
            throw new IllegalStateException(dg.k(""), ex);
        }
    }

    /**
     * Base64 text is decoded to bytes, the bytes are run through the decrypt-mode cipher, and the
     * result is turned into a String with the charset named by the same call used in encrypt.
     * Synchronizing on this instance also serialises it against encrypt and the synchronized
     * accessors.
     */
    private synchronized String decrypt(String text) throws IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        byte[] encrypted = (byte[]) decodeWith(decoder, text);
        byte[] unencrypted = (byte[]) doFinalDecrypt(decryptor, encrypted);
        return new String(unencrypted, dg.k(""));
    }

    /**
     * Mirrors decrypt in reverse order: bytes in the named charset, then the encrypt-mode cipher,
     * then Base64 text, so any string produced here is valid input for decrypt.
     */
    private synchronized String encrypt(String text) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        byte[] unencrypted = (byte[]) getBytes(text, dg.k(""));
        byte[] encrypted = (byte[]) doFinalEncrypt(encryptor, unencrypted);
        return encodeToString(encoder, encrypted);
    }

    /**
     * Static initialisers run in text order when the class is initialised, so both codecs exist
     * before any constructor or accessor uses them.
     */
    private static Base64.Encoder encoder = encoder();
    private static Base64.Decoder decoder = decoder();

    /**
     * Resolves a call site: the call site name yields the key that decrypts the member description
     * (lookup kind, owner class, member name and descriptor).
     */
    private static Object bootstrap(Object caller, Object name, Object type, Object encoded) {
        MethodHandle handle;
        try {
            // The seeds start at zero for every resolution, so the keystream depends only on the
            // name characters.
            int seedA = 0;
            int seedB = 0;
            int seedC = 0;
            int seedD = 0;
            int[] key = new int[4];

            char[] nameChars;
            try {
                // The name may arrive as a char array or as a String; a failed cast falls back to
                // the String form.
                nameChars = (char[]) name;
            } catch (Exception ex) {
                nameChars = ((String) name).toCharArray();
            }

            // Packs the first eight name characters into four 32-bit words, with the odd-index
            // character in the high half. For example, characters 0x61 and 0x62 give key[0] =
            // 0x00620061. A name shorter than eight characters throws here, and the outer catch
            // turns that into BootstrapMethodError.
            key[0] = nameChars[1] << 16 | nameChars[0];
            key[1] = nameChars[3] << 16 | nameChars[2];
            key[2] = nameChars[5] << 16 | nameChars[4];
            key[3] = nameChars[7] << 16 | nameChars[6];

            char[] chars;
            try {
                // When encoded is a char array it is overwritten in place; a String yields a fresh
                // copy from toCharArray.
                chars = (char[]) encoded;
            } catch (Exception ex) {
                chars = ((String) encoded).toCharArray();
            }

            int length = chars.length;

            for (int i = 0; i < length; ++i) {
                // At the start of each block of eight characters, 48 mixing rounds advance the
                // four seeds. The seeds carry over between blocks rather than being reset, so
                // index 8 starts from the state left after index 0's rounds.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        seedB += seedA + ((seedA << 6 ^ seedA >> 8) + (key[round % 4] + round));
                        seedA += seedB + ((seedB << 6 ^ seedB >> 8) + (key[round % 4] + round));
                        seedD += seedC + ((seedC << 6 ^ seedC >> 8) + (key[round % 4] + round));
                        seedC += seedD + ((seedD << 6 ^ seedD >> 8) + (key[round % 4] + round));
                    }
                }

                // Each character is XORed with the high half of seedA or seedC, or with the low 16
                // bits of seedB or seedD, since the char cast drops the rest. Cases 4 to 7 repeat
                // cases 0 to 3, so positions i and i+4 in a block share a seed half.
                switch (i % 8) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ seedA >> 16);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ seedB);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ seedC >> 16);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ seedD);
                        break;
                    case 4:
                        chars[i] = (char) (chars[i] ^ seedA >> 16);
                        break;
                    case 5:
                        chars[i] = (char) (chars[i] ^ seedB);
                        break;
                    case 6:
                        chars[i] = (char) (chars[i] ^ seedC >> 16);
                        break;
                    case 7:
                        chars[i] = (char) (chars[i] ^ seedD);
                        break;
                    // Not reached, since i is never negative and i % 8 is therefore always 0 to 7.
                    default:
                        break;
                }
            }

            // Decoded layout: chars[0] is the lookup kind, chars[1] is the owner-name length n,
            // and the owner name follows from index 2. chars[n+2] holds the member-name length m,
            // the member name starts at n+3, and the descriptor fills the rest. With n=5 and m=3,
            // the owner spans 2..6, m sits at 7, the name spans 8..10 and the descriptor starts at
            // 11.
            Class<?> owner = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle resolved;
            switch (chars[0]) {
                // 184 is the invokestatic opcode
                case 184:
                    resolved = ((MethodHandles.Lookup) caller).findStatic(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), EncryptedProperties.class.getClassLoader()));
                    break;
                default:
                    // findVirtual returns a handle whose first parameter is the receiver, which
                    // matches the helpers passing the target object first.
                    resolved = ((MethodHandles.Lookup) caller).findVirtual(owner, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), EncryptedProperties.class.getClassLoader()));
                    break;
            }

            // Adapts the resolved handle to the requested type, such as Object parameters cast to
            // the real receiver type. An adaptation that is not possible throws and ends as
            // BootstrapMethodError.
            handle = resolved.asType((MethodType) type);
        } catch (Exception ex) {
            // Any exception here, including an out-of-range index from a malformed decode, is
            // reported as a BootstrapMethodError that carries no cause.
            throw new BootstrapMethodError();
        }

        // A constant call site, so the target linked here never changes for this slot.
        return new ConstantCallSite(handle);
    }

    private static Base64.Encoder encoder() {
        Base64.Encoder result;
        // Slot 0 caches this call site. The first caller links it; later callers skip linking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", encoderType(), ""), null);
            } catch (LinkageError fail) {
                // A linking failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, fail);
            }
        }
        try {
            // invokeExact needs the exact type ()Base64.Encoder, which the cast on the result
            // supplies; Linkage.site already checked that the target has that type.
            result = (Base64.Encoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to bootstrap that every other helper passes to Linkage.site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedProperties.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures become the matching LinkageError so that they can be cached
                // and rethrown like the others.
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError fail) {
                linked = Linkage.keep(1, null, fail);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Four Object parameters and an Object result must match bootstrap's declaration exactly,
        // or findStatic throws NoSuchMethodException.
        Class<?>[] parameters = {Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType encoderType() {
        // Linkage.site compares this type with the call site's target type, so it must equal the
        // type invokeExact uses in encoder.
        Class<?>[] parameters = {};
        return MethodType.methodType(Base64.Encoder.class, parameters);
    }

    private static Base64.Decoder decoder() {
        Base64.Decoder result;
        // Slot 2; same pattern as encoder, for the Base64 decoder.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", decoderType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(2, null, fail);
            }
        }
        try {
            result = (Base64.Decoder) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Base64.Decoder.class, parameters);
    }

    private static SecretKey secretKey(Object factory, Object spec) {
        SecretKey result;
        // Slot 3. The Object parameters match secretKeyType exactly, as invokeExact requires;
        // asType in bootstrap bridged them to the real types.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", secretKeyType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(3, null, fail);
            }
        }
        try {
            result = (SecretKey) ((CallSite) linked.get()).getTarget().invokeExact(factory, spec);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType secretKeyType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(SecretKey.class, parameters);
    }

    private static SecretKeyFactory keyFactory(Object algorithm) {
        SecretKeyFactory result;
        // Slot 4; the algorithm argument is passed as Object to fit keyFactoryType.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", keyFactoryType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(4, null, fail);
            }
        }
        try {
            result = (SecretKeyFactory) ((CallSite) linked.get()).getTarget().invokeExact(algorithm);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType keyFactoryType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(SecretKeyFactory.class, parameters);
    }

    private static Cipher encryptCipher(Object transformation) {
        Cipher result;
        // Slot 5. decryptCipher links the same cipherType in its own slot 6, so the two helpers
        // keep separate call sites.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", cipherType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(5, null, fail);
            }
        }
        try {
            result = (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType cipherType() {
        Class<?>[] parameters = {Object.class};
        return MethodType.methodType(Cipher.class, parameters);
    }

    private static Cipher decryptCipher(Object transformation) {
        Cipher result;
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", cipherType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(6, null, fail);
            }
        }
        try {
            result = (Cipher) ((CallSite) linked.get()).getTarget().invokeExact(transformation);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static void initEncryptor(Object cipher, int mode, Object key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", initType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(7, null, fail);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType initType() {
        Class<?>[] parameters = {Object.class, int.class, Object.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void initDecryptor(Object cipher, int mode, Object key) {
        // Slot 8; same type and call shape as initEncryptor.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", initType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(8, null, fail);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(cipher, mode, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static Object decodeWith(Object decoder, Object text) {
        Object result;
        // Slot 9. The result is typed Object, so decrypt casts it to byte[].
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(9, null, fail);
            }
        }
        try {
            result = ((CallSite) linked.get()).getTarget().invokeExact(decoder, text);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType objectPairType() {
        Class<?>[] parameters = {Object.class, Object.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object doFinalDecrypt(Object cipher, byte[] input) {
        Object result;
        // Slot 10; the byte[] parameter type in doFinalType must match the argument's static type
        // for invokeExact.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", doFinalType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(10, null, fail);
            }
        }
        try {
            result = ((CallSite) linked.get()).getTarget().invokeExact(cipher, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType doFinalType() {
        Class<?>[] parameters = {Object.class, byte[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object getBytes(Object text, Object charset) {
        Object result;
        // Slot 11. It shares objectPairType with decodeWith but links its own call site.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", objectPairType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(11, null, fail);
            }
        }
        try {
            result = ((CallSite) linked.get()).getTarget().invokeExact(text, charset);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static Object doFinalEncrypt(Object cipher, byte[] input) {
        Object result;
        // Slot 12; the encrypt-side counterpart of doFinalDecrypt, with the same type.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", doFinalType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(12, null, fail);
            }
        }
        try {
            result = ((CallSite) linked.get()).getTarget().invokeExact(cipher, input);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static String encodeToString(Object encoder, byte[] bytes) {
        String result;
        // Slot 13, the last of the fourteen cells.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(EncryptedProperties.bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""),
                        null);
            } catch (LinkageError fail) {
                linked = Linkage.keep(13, null, fail);
            }
        }
        try {
            result = (String) ((CallSite) linked.get()).getTarget().invokeExact(encoder, bytes);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {Object.class, byte[].class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked object or the LinkageError from a failed attempt, never both.
     */
    private static final class Linkage {
        /**
         * Fourteen slots, indexed 0 to 13, one for each helper above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet installs the entry only if the slot is still empty. The re-read then
            // returns whichever entry won, so threads racing to link all end up using the same
            // one.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached error is thrown again on every call, not only the first.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name, type and encoded data, matching bootstrap's four
                // parameters, so args[2] is the MethodType requested.
                Object called = bootstrap.invokeWithArguments(args);
                if (!(called instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, because the helpers call
                // it with invokeExact.
                if (!((CallSite) called).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return called;
            } catch (Error error) {
                // Errors such as BootstrapMethodError pass through unchanged; any other Throwable
                // is wrapped.
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap that has at least two parameters and takes a Lookup
                // first. Its result goes through an identity handle for the class in args[2],
                // which casts it to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception kind picks the
            // Error. IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
