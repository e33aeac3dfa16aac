package com.norbelia.norbelia.data.api.apis

import com.norbelia.norbelia.data.api.models.UploadCreate
import com.norbelia.norbelia.data.api.models.UploadCreated
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Only reserves the upload; the bytes are PUT to the returned put_url afterwards.
 */
interface UploadsApi {

    @POST("v1/uploads")
    suspend fun createUpload(
        @Body uploadCreate: UploadCreate
    ): Response<UploadCreated>

}
