package com.example.entregaoracullos10

object ApiConfig {
    // The backend's address: this machine by default; a run or a test may point it elsewhere.
    var baseUrl = "http://127.0.0.1:3000"
}
