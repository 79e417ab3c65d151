/*
 * Camera model whose id and name start as empty strings and whose location and lists start empty,
 * so none of these is null on a new instance. equals and hashCode both work through the toString
 * text.
 */
package com.pelrafen.an.model;

import com.annimon.stream.Stream;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Camera {
    @NotNull
    @Expose
    public String id = "";
    @NotNull
    @Expose
    public String name = "";
    @Expose
    public String uuid;
    @Expose
    public String telemetryId;
    @NotNull
    public Location location = new Location();
    @NotNull
    public List<String> streams = new ArrayList<>();
    @NotNull
    public List<CameraList.StreamIdContainer> archives = new ArrayList<>();

    @Override
    public String toString() {
        return "Camera{" + "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", location='" + location.toString() + '\'' +
                ", streams='" + streams.size() + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
      // Compares the toString text, so two cameras match when their id, name, uuid, location text
      // and number of streams agree. The stream values themselves, the archives and telemetryId
      // are not compared.
      return  this.toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * True when any stream id equals sourceId; StringUtils.equals counts two nulls as equal.
     */
    public boolean hasVideoSource(String sourceId) {
        return Stream.of(streams)
                .filter(s -> StringUtils.equals(s, sourceId))
                .count() > 0;
    }



}
