/*
 * Rebuilds the DomainNode tree under a given root from a flat list of (dotted name, ID) pairs.
 * Names without a dot become direct children of the root, keyed by ID. For a dotted name, each
 * pass peels the last name segment and pairs it with an ID suffix two characters longer than the
 * one before, either creating a node or reusing one already made during the same call. finalNodes
 * records every node created during one format call, so repeated IDs are built only once.
 */
package com.melraro.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DomainRoadSets {

    public String mName;

    public String mDesc;

    public ArrayList<DomainRoad> domainRoads = new ArrayList<>();

    public static class DomainRoad{
        public final String Name;
        public final String ID;

        public DomainRoad(String name, String id) {
            Name = name;
            ID = id;
        }
    }


    /**
     * Works on a copy of domainRoads and holds the root's monitor while it mutates children, so
     * other code that locks the same root never sees a half-built tree.
     */
    public final void format(DomainNode domainRoot) {
        domainRoot.mName = mName;
        domainRoot.mDesc = mDesc;
        ArrayList<DomainRoad> domainRoads = new ArrayList<>(this.domainRoads);
        Map<String, TSNode> extNodes = domainRoot.mID2NodeChildren;

        // 存放最终子节点
        Map<String, DomainNode> finalNodes = new HashMap<>();
        synchronized (domainRoot) {
            for (int i = 0; i < domainRoads.size(); i++) {
                String resName = domainRoads.get(i).Name;
                String resID = domainRoads.get(i).ID;
                if(resID.contains("")) {

                }
                // An undotted name is a top-level child; if its ID has already been seen during
                // this call, the first entry wins.
                if (!resName.contains(".")) {
                    // 如果此时的名字中没有 . 说明此节点处于最顶层
                    if (finalNodes.get(resID) == null) {
                        DomainNode node = new DomainNode(resName, resID);
                        node.setParent(domainRoot);
                        extNodes.put(node.id(), node);
                        finalNodes.put(node.id(), node);
                    }

                } else {
                    // 此处的名字不在顶层,说明此名字名字中有"."
                    if(resID.length() % 2 == 0) {

                        DomainNode parent = domainRoot;
                        int nameFlag = resID.length(); // 用来记录当前名字的哪个位置
                        // Trace for name "A.B.C" with ID "010203": the first pass gives C with
                        // "03" under the root, the second gives B with "0203" under C, and the
                        // loop stops at nameFlag 2 with the name left as "A".
                        while (resName.contains(".") && nameFlag > 2) {
                            String perName = resName.substring(
                                    resName.lastIndexOf(".") + 1,
                                    resName.length());
                            String perid = resID.substring(nameFlag - 2,
                                    resID.length());
                            // An ID seen before is reused as the parent without comparing names,
                            // so two paths that share an ID suffix end up under the same node.
                            if (finalNodes.get(perid) != null) {
                                parent = finalNodes.get(perid);
                            } else {
                                DomainNode supportNode = new DomainNode(perName, perid);
                                supportNode.setParent(parent);
                                parent.mID2NodeChildren.put(supportNode.id(), supportNode);
                                parent = supportNode;
                                finalNodes.put(supportNode.id(), supportNode);
                            }
                            resName = resName.substring(0, resName
                                    .lastIndexOf("."));
                            nameFlag = nameFlag - 2;
                        }
                        // 循环完毕后最后一层存在
                        if (!resName.contains(".") && nameFlag == 2) {
                            if (finalNodes.get(resID) == null) {
                                DomainNode node = new DomainNode(resName, resID);
                                node.setParent(parent);
                                parent.mID2NodeChildren.put(node.id(), node);
                                finalNodes.put(node.id(), node);
                            }
                        }

                    }
                }
            }


        }
    }


    /**
     * Returns the first direct DomainNode child of root whose name equals the given name, or null;
     * it holds root's monitor while iterating.
     */
    private static DomainNode findParent(DomainNode root, String name) {
        Map<String, TSNode> extNodes = root.mID2NodeChildren;
        synchronized (root) {
            for (TSNode nodetop : extNodes.values()) {
                if (nodetop instanceof DomainNode) {
                    DomainNode node = (DomainNode) nodetop;
                    if (name.equals(node.getName())) {
                        return node;
                    } else if( name.contains(".")) {
                        String[] split = name.split(".");

                    }
                }
            }
            return null;
        }

    }

}
