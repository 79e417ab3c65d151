/*
 * Caches one configuration object per server as a JSON file under cacheDir, named from a hash of
 * the server's connection fields. put reads the stored value through getConfigNext, lets an
 * optional comparator decide whether to emit true on updatedSubject, then overwrites the file with
 * the Gson-serialized new value. getConfigNext reads the file leniently into the constructor's
 * TypeToken type, and getConfigIntellect reads the same file as a list of Entity. The static
 * silentConfigLoading is shared by all instances.
 */
package android.util;

import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.intellect.Entity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.BiFunction;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.List;

public class ConfigCache<T> {

    /**
     * Starts already disposed so the first setSilentConfigLoading call can dispose the previous
     * value without a null check.
     */
    private static Disposable silentConfigLoading = Disposables.disposed();
    private final String cacheDir;
    private TypeToken typeToken;
    private Subject<Boolean> updatedSubject = PublishSubject.create();
    /**
     * Called with (old, new); a true result sends an update notification, and when left null no
     * notification is ever sent.
     */
    private BiFunction<T, T, Boolean> comparator;

    public ConfigCache(String cacheDir, TypeToken typeToken) {
        this.typeToken = typeToken;
        this.cacheDir = cacheDir;
    }

    public void setConfigComparator(BiFunction<T, T, Boolean> configComparator) {
        this.comparator = configComparator;
    }

    public static void setSilentConfigLoading(Disposable silentConfigLoading) {
        ConfigCache.silentConfigLoading.dispose();
        ConfigCache.silentConfigLoading = silentConfigLoading;
    }

    public Subject<Boolean> getUpdatedSubject() {
        return updatedSubject;
    }

    public void put(Server server, T config) {
        String fileName = makeFilePath(server);
        try {
            // The comparison must run before the write below, or the stored value would already be
            // the new one. With no file yet the Single errors, blockingGet throws, and the catch
            // skips the notification but still lets the write proceed.
            T oldConfig = getConfigNext(server).blockingGet();
            if (comparator != null && comparator.apply(oldConfig, config)) {
                updatedSubject.onNext(true);
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        try {
            String json = new Gson().toJson(config);
            try (FileOutputStream file = new FileOutputStream(fileName)) {
                file.write(json.getBytes());
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    public Single<T> getConfigNext(Server server) {
        Gson gson = new GsonBuilder().setLenient().create();
        String fileName = makeFilePath(server);
        try {
            String json = readFile(fileName);
            JsonReader jsonReader = new JsonReader(new StringReader(json));
            jsonReader.setLenient(true);
            T target = gson.fromJson(jsonReader, typeToken.getType());
            return Single.just(target);
        } catch (Exception e) {
            return Single.error(e);
        }
    }

    private static String readFile(String fileName) throws Exception {
        try (FileInputStream file = new FileInputStream(fileName)) {
            final byte[] buffer = new byte[file.available()];
            file.read(buffer, 0, file.available());
            return new String(buffer);
        }
    }

    public Single<List<Entity>> getConfigIntellect(Server server) {
        Gson gson = new Gson();
        String fileName = makeFilePath(server);
        String json = null;
        try {
            json = readFile(fileName);
            List<Entity> entries = gson.fromJson(json, new TypeToken<List<Entity>>() {
            }.getType());
            return Single.just(entries);
        } catch (Exception e) {
            // Unlike getConfigNext, a missing or unparsable file yields a Single that never emits
            // rather than an error.
            return Single.never();
        }
    }

    // cache file name is derived from the server connection parameters
    private String makeFilePath(Server server) {
        // Adds the hash codes to the port; a null userInfo counts as 0, while the other fields
        // must be non-null. Overflow wraps, so the code can be negative. Example: if the string
        // hashes sum to 1000 and the port is 443, the path is cacheDir/1443.config.
        int serverCode = server.getHost().hashCode()
                + server.getPath().hashCode()
                + server.getPort()
                + (server.getUserInfo() == null ? 0 : server.getUserInfo().hashCode())
                + server.getServerVersion().hashCode()
                + server.getScheme().hashCode();
        return String.format("%s/%d.config", cacheDir, serverCode);
    }
}
