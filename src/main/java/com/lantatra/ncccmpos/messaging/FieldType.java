/*
 * Lists the kinds of field a DataField can be tagged with.
 */
package com.lantatra.ncccmpos.messaging;

public enum FieldType {
    Header, AdditionalData, encryptData, macData, Auth, Operation, OperationHeader, FEGData
}
