// Stand-in for the Downjoy SDK, which can't be had here (see Downjoy.java).
package com.downjoy;

public interface ResultListener {
    void onResult(Object data);
}
