// Stand-in for the host platform: the event before a conversion starts.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
