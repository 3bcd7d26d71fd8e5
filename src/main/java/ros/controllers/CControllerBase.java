/*
 * Abstract base for controllers; a subclass fixes its root, gets the ROS instance, and implements
 * processActions. That method receives the writer, the request parameters, the servlet objects, a
 * format code and the signed-in user.
 */
package ros.controllers;

import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import ros.CUser;
import ros.ROS;

/**
 * A web UI controller: CWebManager keys it by root (the first path segment, "default" for all others)
 * and CWeb hands it every action posted under that path.
 */
public abstract class CControllerBase {

    /**
     * Final because it is the key the controller is registered under.
     */
    public final String root;
    public ROS ros;
    public ROS ros_2;

    public CControllerBase(String root, ROS ros) {
        this.root = root;
        this.ros = ros;
        this.ros_2 = ros;
    }

    public abstract void processActions(PrintWriter p, Hashtable params, HttpServletRequest request, HttpServletResponse response, PageContext pageContext, int format, CUser thisUser);
}
