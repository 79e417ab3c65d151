/*
 * Base for group sources: subclasses supply the root group tree and camera lookups by title, while
 * listGroup flattens that tree and caches the result.
 */
package com.pelrafen.an.api.common;

import com.pelrafen.an.model.Group;

import io.reactivex.Observable;

public abstract class Grouping {

    protected Group treeGroup = null;
    protected Group listGroup = null;

    public abstract Observable<Group> rootGroup();

    public Observable<Group> listGroup() {
        if (listGroup != null) {
            return Observable.just(listGroup);
        }
        // The cache is written only when a value is emitted; if rootGroup errors or completes
        // empty, nothing is stored and the next call asks rootGroup again.
        return rootGroup()
                .map(g -> g.asLinearGroup())
                .doOnNext(g -> {
                    listGroup = g;
                });
    }

    public abstract Observable<String> getCamerasOfGroup(String title);

    public abstract Observable<String> containsCamera(String title);

}
