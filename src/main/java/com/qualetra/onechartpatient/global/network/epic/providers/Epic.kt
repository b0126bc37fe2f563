/*
 * Fetches a patient's upcoming appointments, primary care provider and past appointments from the
 * Epic API. Each method first calls EpicOauth.authorizeAndExecuteAPICall, which supplies patient
 * IDs to a callback. Inside that callback the method builds a Fuel request from an EpicAPIRouters
 * route and parses the body with Gson into the matching response type. It then passes the parsed
 * value to the caller's completion handler. Failures go to Global.showErrorMessageAndHalt, and the
 * handler is not called.
 */
package com.qualetra.onechartpatient.global.network.epic.providers

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.github.kittinunf.fuel.core.response
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qualetra.onechartpatient.global.models.Global
import com.qualetra.onechartpatient.global.network.epic.models.scheduling.PCPResponse
import com.qualetra.onechartpatient.global.network.epic.models.scheduling.PastAppointmentsResponse
import com.qualetra.onechartpatient.global.network.epic.models.scheduling.UpcomingAppointmentResponse
import com.qualetra.onechartpatient.global.network.epic.routers.EpicAPIRouters
import com.orhanobut.logger.Logger
import java.io.Reader

/**
 * Has only companion functions, so callers use Epic.getUpcomingAppointments and the others without
 * an instance.
 */
class Epic {
    companion object{
        fun getUpcomingAppointments(completionHandler: (UpcomingAppointmentResponse)->Unit) {
            // The request is built only inside this callback, because the route needs the patient
            // IDs it receives.
            EpicOauth.authorizeAndExecuteAPICall{ patientIDs ->
                val request = Fuel.request(EpicAPIRouters.GetUpcomingAppointments(patientIDs))
                val gson = Gson()

                val deserializer = object: ResponseDeserializable<UpcomingAppointmentResponse> {
                    override fun deserialize(reader: Reader): UpcomingAppointmentResponse? {
                        // The anonymous TypeToken subclass gives Gson the full type of the object
                        // to fill from the reader.
                        return gson.fromJson(reader, object : TypeToken<UpcomingAppointmentResponse>(){}.type)
                    }
                }
                // Fuel runs the request and hands the body reader to the deserializer; result then
                // holds either the parsed value or the error.
                request.response(deserializer){ request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            completionHandler(result.value)
                        }
                        is Result.Failure -> {
                            // The completion handler is skipped on this path, so the caller gets
                            // no failure callback.
                            Global.showErrorMessageAndHalt(result.error)
                        }
                    }
                }

            }
        }

        /**
         * Follows the same flow as getUpcomingAppointments, with the PCP route and PCPResponse
         * type.
         */
        fun getPatientPCP(completionHandler: (PCPResponse)->Unit){
            EpicOauth.authorizeAndExecuteAPICall { patientIDs ->
                val request = Fuel.request(EpicAPIRouters.GetPCP(patientIDs))
                val gson = Gson()
                val deserializer = object: ResponseDeserializable<PCPResponse> {
                    override fun deserialize(reader: Reader): PCPResponse? {
                        return gson.fromJson(reader, object : TypeToken<PCPResponse>(){}.type)
                    }
                }

                request.response(deserializer){ request, response, result ->
                    when (result) {
                        is Result.Success -> {
                            completionHandler(result.value)
                        }
                        is Result.Failure -> {
                            Global.showErrorMessageAndHalt(result.error)
                        }
                    }
                }

            }

        }

        /**
         * numberOfAppointments is passed unchanged to the route, and this method does not check
         * its range.
         */
        fun getPastAppointments(numberOfAppointments:Int, completionHandler: (PastAppointmentsResponse)->Unit){
            EpicOauth.authorizeAndExecuteAPICall { patientIDs ->
                val request = Fuel.request(EpicAPIRouters.GetPastAppointments(patientIDs, numberOfAppointments))
                val gson = Gson()

                val deserializer = object: ResponseDeserializable<PastAppointmentsResponse> {
                    override fun deserialize(reader: Reader): PastAppointmentsResponse? {
                        return gson.fromJson(reader, object : TypeToken<PastAppointmentsResponse>(){}.type)
                    }
                }
                request.response(deserializer){ request, response, result ->
                    Logger.d("Past appointments: ${response.statusCode}")
                    when (result) {
                        is Result.Success -> {
                            completionHandler(result.value)
                        }
                        is Result.Failure -> {
                            Global.showErrorMessageAndHalt(result.error)
                        }
                    }
                }

            }
        }
    }
}
