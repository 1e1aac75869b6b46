package cinnamon.agent.core.scala;

import cinnamon.agent.core.util.Version;

/**
 * A Scala class as compiled by one Scala version: gives the names its private members have in
 * bytecode. Before 2.12, a private member reached from a closure or made public by the compiler
 * carries its owner's expanded name, e.g. akka$stream$impl$fusing$MapAsync$$anon$$pushOne; from
 * 2.12 on it keeps its plain name.
 */
public final class Class {

    private final Version scalaVersion;
    private final String className;

    public Class(Version scalaVersion, String className) {
        this.scalaVersion = scalaVersion;
        this.className = className;
    }

    public String getReachablePrivateMethod(String name) {
        return bytecodeName(name);
    }

    public String getPublicToPrivateMethod(String name) {
        return bytecodeName(name);
    }

    /**
     * Name and descriptor, e.g. futureCompleted(Lscala/util/Try;)V.
     */
    public String getPublicToPrivateMethod(String name, String args, String result) {
        return bytecodeName(name) + "(" + args + ")" + result;
    }

    private String bytecodeName(String name) {
        if (scalaVersion.compareTo(ScalaVersions.SCALA_2_12) < 0) {
            return className.replace('/', '$') + "$$" + name;
        }
        return name;
    }
}
