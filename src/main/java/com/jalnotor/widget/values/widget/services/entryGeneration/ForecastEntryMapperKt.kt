package com.jalnotor.widget.values.widget.services.entryGeneration
