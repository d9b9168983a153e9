/*
 * Holds one grid entry: the video's file path in url with a status flag, or an untyped payload in
 * obj set by the one-argument constructor.
 */
package com.fenrevel.slowfastmotionvideo.mycreations;

public class MyCreationsMediaModel {

    // variables
    public String url = null;
    public Object obj;
    public boolean status = false;

    public MyCreationsMediaModel(Object object) {
        obj = object;
    }

    public MyCreationsMediaModel(String url, boolean status) {
        this.url = url;
        this.status = status;
    }

    public Object getObj() {
        return obj;
    }

}
