/*
 * An IOException that carries a refused upload's status code.
 */
package com.norbelia.norbelia.data.chat

import java.io.IOException

class UploadRefused(val status: Int) : IOException("upload $status")
