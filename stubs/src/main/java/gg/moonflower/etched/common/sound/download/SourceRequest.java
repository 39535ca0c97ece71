// Stand-in for Etched's SourceRequest: what is read from a resolved JSON answer.
package gg.moonflower.etched.common.sound.download;

import com.google.gson.JsonObject;

import java.io.IOException;

public interface SourceRequest<T> {
    T process(JsonObject json) throws IOException;
}
