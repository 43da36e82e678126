// Stand-in for the HTML5+ runtime's IWebview: the page that runs the scripts.
package io.dcloud.common.DHInterface;

public interface IWebview {
    void evalJS(String js);
}
