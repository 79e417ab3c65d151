/*
 * Per-server settings keyed by _id, holding camera enable flags as one JSON string. The getters
 * and setters convert between that string and a list of CameraSetting with Gson, building a new
 * list on every read, so edits must be written back through setCameraSettings.
 */
package com.pelrafen.an.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

//Тут настройки сервера, в частности состояние камер (enabled/disabled)
public class ServerSetting {
    public long _id;
    public String camerasJson; //json list of CameraSetting

    public ServerSetting() {
    }

    public ServerSetting(long _id) {
        this._id = _id;
    }

    public List<CameraSetting> getCameraSettings() {
        // Gson returns null for a null string, so this is null until setCameraSettings has run.
        List<CameraSetting> settingList = new Gson().fromJson(camerasJson, new TypeToken<List<CameraSetting>>() {
        }.getType());
        return settingList;
    }

    public void setCameraSettings(List<CameraSetting> settingsList) {
        camerasJson = new Gson().toJson(settingsList);
    }

    public static class CameraSetting {
        public String cameraId; //symbolic_name
        public boolean isEnabled; //галка включения камеры

        public CameraSetting() {
        }

        public CameraSetting(String cameraId, boolean isEnabled) {
            this.cameraId = cameraId;
            this.isEnabled = isEnabled;
        }

        /**
         * Returns the index of the first entry with an equal cameraId, or -1 when none matches.
         */
        public static int findIndexOf(List<CameraSetting> list, String cameraId) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).cameraId.equals(cameraId))
                    return i;
            }
            return -1;
        }

        @Override
        public String toString() {
            return cameraId + ":" + isEnabled;
        }
    }
}
